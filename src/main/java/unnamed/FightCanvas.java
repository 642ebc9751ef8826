/*
 * Runs a turn-based battle screen and, through a second constructor, a timed splash that gates
 * resource access. In battle mode, load() builds both sides from the static battleSetup, a data
 * file and SaveData. After that, update() advances a state machine and render() draws the layer
 * for the current state. A turn moves from command choice to target choice to a playing state, and
 * endAction and checkBattleEnd then pick the next turn, the rewards or the return to parent. In
 * splash mode the constructor decrypts and verifies the /_bb data, and run() repaints until
 * elapsedTime reaches totalTime before raising activationLevel, which openResource and timeNow
 * require.
 */
package unnamed;

import cn.com.garrevel.GameMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class FightCanvas extends Canvas implements SceneHost, Runnable {

	/**
	 * Must be set before load(). Every way out of a battle (escape, loss, end of rewards)
	 * nulls it, so each battle needs a fresh Session.
	 */
	public static Session battleSetup;
	/**
	 * Picks the background picture. initBattle loads /BGimg/<backgroundId>.png, so an id of 4
	 * gives /BGimg/4.png.
	 */
	public int backgroundId;
	/**
	 * The unit whose turn is running, taken from slot 0 of turnOrder by updateIntro or startTurn.
	 * Its side (0 hero, 1 enemy) decides whether key input or the random choices in the update
	 * methods drive the turn.
	 */
	public Fighter currentUnit;
	/**
	 * Index of the chosen target. Whether it indexes playerUnits or enemyUnits depends on
	 * currentUnit.side and the category's low nibble, so it is re-checked by setState or the cycle
	 * methods whenever the target side can change.
	 */
	public int targetIndex;
	public Fighter[] playerUnits;
	public Fighter[] enemyUnits;
	/**
	 * Copied from battleSetup. When false, the escape command never rolls and goes straight to the
	 * state 16 message.
	 */
	public boolean canEscape;
	/**
	 * Updated every frame in update() and painted by renderBoard. Until its pad reports finished,
	 * neither the command buttons nor the unit bars are drawn.
	 */
	public CommandPad overlay;
	public Image cursorImg;
	public Image numberImg1;
	public Image numbersImg2;
	public Image hpDigitsImg;
	public Image mpDigitsImg;
	public Image popupImg;
	private Image criticalImg;
	/**
	 * Three rows, one per unit id 0 to 2, each holding the normal icon [0] and the highlighted
	 * icon [1]. Any unitId used to index it must stay below 3.
	 */
	public Image[][] unitIcons;
	public Image commandBarImg;
	public Image commandImg;
	public Image commondbgImg;
	/**
	 * Chooses what renderBoard draws under the field: the four command buttons while true, the hp
	 * and mp bars while false. Opening the command pad sets it true and every confirmed command
	 * sets it false.
	 */
	private boolean commandPadVisible;
	public Image messageImg;
	/**
	 * Step inside reward phase 0 for the hero at unitIndex: 0 is experience and level, 1 is
	 * learned skills, 2 moves to the next hero.
	 */
	private byte subState;
	/**
	 * Text for the reward popups: a learned skill name, or an item name with its count.
	 */
	private String statusText;
	public Image inflationImg;
	public BorderPainter backUtil;
	/**
	 * Rebuilt by loadMenu or loadItemMenu each time the skill or item command is chosen, so each
	 * opening starts with a fresh panel.
	 */
	public ScrollPanel menu;
	public boolean showMenu;
	/**
	 * Passed unchanged to every ScrollPanel the menus build. Each holds two entries, matching the
	 * two values set on every Row.
	 */
	public int[] menuX;
	public int[] menuY;
	public int[] menuSize;
	/**
	 * Row-aligned definitions for the item menu. loadItemMenu fills entries 0 to count-1 in row
	 * order and leaves the rest null, and updateItemMenu treats a null entry as no selection.
	 */
	public ResourceData[] menuItems;
	/**
	 * Floating numbers rise by a step per frame and are dropped once their rise passes the offset.
	 * With step 2 and offset 20, a number lives for 11 advances (2, 4, ... 22). The X pair drives
	 * damage and heal numbers, the Y pair drives combo numbers.
	 */
	private int offsetX;
	private int offsetY;
	private int moveStepX;
	private int moveStepY;
	public ResourceData selectedItem;
	public StatBlock selectedSkill;
	/**
	 * Effect animation of the skill in use, taken from battleSetup.effectSprites by slot and
	 * shared by all skills of that slot. It is null when the skill has no effect sheet, and it is
	 * set back to null when a skill finishes.
	 */
	public MapView effectSprite;
	public MessageBox messageBox;
	/**
	 * Reward totals summed over every enemy of the battle. Each living hero gets the full
	 * expGained; it is not divided.
	 */
	private int expGained;
	private int goldGained;
	/**
	 * Flat lists of (item id, count + 1) pairs, built by buildLootList and buildBonusList and used
	 * up two entries at a time by reward phases 2 and 3. They start empty, so without a drop roll
	 * those phases show nothing.
	 */
	private Vector items;
	private Vector followItems;
	/**
	 * Per hero, the skill ids newly added during this battle's level-ups. They are shown one at a
	 * time in reward step 1 and cleared to null afterwards.
	 */
	public Vector[] learnedSkills;
	/**
	 * Nine-slot turn queue filled by computeTurnOrder. Each slot holds a unit index, and the
	 * matching boolean says whether it indexes playerUnits (true) or enemyUnits. The turn logic
	 * here reads slot 0.
	 */
	public int[] nextTurnOrder;
	public int[] turnOrder;
	public boolean[] nextTurnIsPlayer;
	public boolean[] turnIsPlayer;
	/**
	 * Drive the bobbing of the target cursor; see tickBob.
	 */
	private int bobCounter;
	private int bobOffset;
	private int bobDirection;
	/**
	 * Maps a menu row to what it stands for: an index into SaveData.itemStock for the item menu,
	 * or a skill id for the skill menu.
	 */
	public Vector itemIndices;
	/**
	 * Current battle state, one of the codes listed in update(). It starts at -1 for the intro.
	 */
	public int state;
	public int[] tileIds;
	/**
	 * unitIds and enemyIds map a hero or enemy id to a GameData.spriteSheets index. Each stats row
	 * holds the 8 ints given to Fighter.animIndices.
	 */
	public int[] unitIds;
	public int[][] playerStats;
	public int[] enemyIds;
	public int[][] enemyStats;
	/**
	 * Battle centre read from the data file. Heroes stand at origin plus formation offset and
	 * enemies at originX minus dx, so the two sides mirror across originX. The background is also
	 * anchored at this point.
	 */
	public static int originX;
	public static int originY;
	public int[] formationDx;
	public int[] formationDy;
	private Image gangImage;
	/**
	 * Shared result object from battleSetup. Every exit sets finished to true.
	 */
	private BattleResult battleResult;
	/**
	 * Frame counter for the intro state. updateIntro moves on in the frame where it passes 10,
	 * which is the 12th call.
	 */
	private int autoTicks;
	/**
	 * Frames spent on the cost-above-mp notice of state 18.
	 */
	private int waitCounter;
	/**
	 * Scene shown again by every exit: escape, defeat and the end of rewards.
	 */
	private SceneHost parent;
	private Image backgroundImage;
	public static int animIdle = 0;
	public static int animAttack = 1;
	public static int animDefend = 2;
	public static int animSkill = 3;
	public static int animItem = 4;
	public static int animHurt = 5;
	/**
	 * Selected command button, 0 to 3 with wrap. Going by updateCommandSelect, 0 is attack, 1 the
	 * skill menu, 2 the item menu and 3 escape.
	 */
	private byte commandCursor;
	/**
	 * Reward sequence position (see updateRewards). unitIndex is the hero whose rewards are
	 * showing, and levelUpFlags holds per-hero level-up marks for the popups.
	 */
	public int phase;
	public int unitIndex;
	public boolean[] levelUpFlags;
	/**
	 * True while a reward popup is on screen. Each reward step sets it when it applies a reward,
	 * and the confirm key 49184 clears it.
	 */
	public boolean textShown;
	/**
	 * Has two uses. initBattle uses it as the next free playerUnits slot while placing heroes, and
	 * updateShake uses it as the two-frame shake counter.
	 */
	private int counter;
	/**
	 * Remaining shake size in pixels. A non-zero value keeps an attack or skill from ending until
	 * updateShake runs it down to 0.
	 */
	private int pendingHit;
	/**
	 * Twenty strings filled by loadStrings and then rewritten with decodeString, one per paint
	 * call, while the splash shows. The verifyCheck methods hash entries 13 and 17.
	 */
	private static String[] strings = new String[20];
	/**
	 * Packed splash data read from /_bb by the static block. loadStrings replaces it with the
	 * decrypted payload and then sets it to null.
	 */
	private static byte[] resourceData = new byte[2995];
	private int stringDecodeIndex = 0;
	/**
	 * Splash timing. Each shown frame adds frameInterval to elapsedTime, so 64 ms frames and a
	 * 2048 ms total give 32 frames before run() activates the game.
	 */
	private int frameInterval;
	private long totalTime;
	private static long elapsedTime;
	private static MIDlet midlet;
	private Image splashImage;
	/**
	 * Value that decryptData requires in the first byte of the packed data.
	 */
	private byte headerTag = 2;
	/**
	 * RC4 permutation and its two running indices. rc4Crypt saves i and j back, so a later call
	 * continues the same key stream.
	 */
	private final byte[] rc4State = new byte[256];
	private int rc4I;
	private int rc4J;
	/**
	 * SHA-1 chaining values. byteCount is the processed length in bits (sha1Block adds 512 per
	 * block), and hashBuffer, bufferLength and hashWords hold the partial block, its fill count
	 * and the 80-word schedule.
	 */
	private int sha1H0;
	private int sha1H1;
	private int sha1H2;
	private int sha1H3;
	private int sha1H4;
	private long byteCount;
	private int bufferLength;
	private byte[] hashBuffer;
	private int[] hashWords;
	/**
	 * Stays 0 until run() finishes the splash and incrementActivation raises it. timeNow,
	 * openResource, currentDisplayable and paint test it against 1.
	 */
	private static int activationLevel = 0;
	private static int checkConst0 = 1402502940;
	private static long checkConst1 = 19526;
	private static int checkConst2 = 325837835;
	private static long checkConst3 = 1333439271;
	private static int checkConst4 = -503225551;
	private static long checkConst5 = 3172254;
	private static int checkConst6 = 71217269;
	private static long checkConst7 = -128492086;
	private static int checkConst8 = -192060473;
	private static long checkConst9 = -1691087666;
	private static int checkConst10 = 1779230842;
	private static long checkConst11 = 24949250;
	private static int checkConst12 = 19544;
	/**
	 * Compared by verifyCheck0 and verifyCheck1 with hashString(strings[13]) - elapsedTime.
	 */
	private static long checkConst13 = -2049230372;
	private static int checkConst14 = 1943667727;
	private static long checkConst15 = 460089801;
	private static int checkConst16 = 1402502940;
	/**
	 * Compared by verifyCheck2 with hashString(strings[17]) - elapsedTime.
	 */
	private static long checkConst17 = 466586639;
	private static int checkConst18 = -2049230372;
	private static long checkConst19 = -801789715;

	static {
		// Fills resourceData from /_bb with a single read into the 2995-byte array, swallowing any
		// exception. If the stream cannot be opened, the array stays zero-filled, its first byte
		// fails the headerTag check in decryptData, and loadStrings then ends the MIDlet.
		try {
			InputStream stream = "".getClass().getResourceAsStream("/_bb");
			stream.read(resourceData);
			stream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Lists owned entries with a non-zero high flag nibble. Row n maps to menuItems[n], and
	 * itemIndices[n] holds its SaveData.itemStock index.
	 */
	private void loadItemMenu() {
		// A new panel is built each time, so the list starts again at its first row. menuItems is
		// sized to the whole stock table, which leaves unused tail entries null.
		this.menu = new ScrollPanel(100, 80, 20, this.menuX, this.menuY, this.menuSize);
		this.menuItems = new ResourceData[SaveData.itemStock.length];
		this.itemIndices = new Vector();
		int count = 0;

		for (int index = 0; index < SaveData.itemStock.length; ++index) {
			// Only owned items whose high nibble is neither 0 nor 48 are listed. Item play acts
			// only on 16 and 32, so an item with category 0x21 is listed and then used on its
			// user, low nibble 1.
			if (SaveData.itemStock[index] > 0 && (GameData.itemDefs[index].category & 240) != 0 && (GameData.itemDefs[index].category & 240) != 48) {
				this.itemIndices.addElement(new Integer(index));
				Row row = new Row(this.menu.columnCount);
				// menuItems gets the definition at position count, which is also the new row's
				// position, so menu.selected can index it directly.
				this.menuItems[count++] = GameData.itemDefs[index];
				String title = GameData.itemDefs[index].name;
				int amount = SaveData.itemStock[index];
				row.setValue(0, title);
				row.setValue(1, new Integer(amount));
				this.menu.addRow(row);
			}
		}

	}

	/**
	 * Lists the current hero's skills with the same high-nibble filter as the item menu.
	 * itemIndices holds skill ids here, which updateSkillMenu turns back into GameData.skillDefs
	 * entries. menuItems is left as it was.
	 */
	private void loadMenu() {
		this.menu = new ScrollPanel(100, 80, 20, this.menuX, this.menuY, this.menuSize);
		int count = SaveData.units[this.currentUnit.unitId].skillIds.size;
		this.itemIndices = new Vector();

		for (int index = 0; index < count; ++index) {
			int skillId = ((Integer) SaveData.units[this.currentUnit.unitId].skillIds.get(index)).intValue();
			if ((GameData.skillDefs[skillId].category & 240) != 0 && (GameData.skillDefs[skillId].category & 240) != 48) {
				this.itemIndices.addElement(new Integer(skillId));
				Row row = new Row(this.menu.columnCount);
				String title = GameData.skillDefs[skillId].name;
				// Column 1 shows the MP cost, costs[1].
				int cost = GameData.skillDefs[skillId].costs[1];
				row.setValue(0, title);
				row.setValue(1, new Integer(cost));
				this.menu.addRow(row);
			}
		}

	}

	/**
	 * Battle-mode constructor. parent is shown again when the battle ends, and units and images
	 * load later in load().
	 */
	public FightCanvas(SceneHost parent) {
		// Two menu columns; see the menu fields.
		this.menuX = new int[]{0, 2};
		this.menuY = new int[]{76, 20};
		this.menuSize = new int[]{36, 40};
		// Rise limits and steps for floating numbers. Damage and heal numbers use the X pair,
		// combo numbers the Y pair.
		this.offsetX = 20;
		this.offsetY = 20;
		this.moveStepX = 2;
		this.moveStepY = 2;
		this.items = new Vector();
		this.followItems = new Vector();
		// Nine turn slots for both queues. computeTurnOrder fills every slot.
		this.nextTurnOrder = new int[9];
		this.turnOrder = new int[9];
		this.nextTurnIsPlayer = new boolean[9];
		this.turnIsPlayer = new boolean[9];
		this.bobCounter = 0;
		this.bobOffset = 0;
		this.bobDirection = 1;
		// -1 makes the first update run the intro.
		this.state = -1;
		// Three formation offsets, filled from the data file by loadBattleData.
		this.formationDx = new int[3];
		this.formationDy = new int[3];
		this.parent = parent;
	}

	/**
	 * Each Fighter's unitId holds its id from battleSetup. The rest of the class uses it as an
	 * index into SaveData.units, GameData.enemyDefs, the stat rows and unitIcons.
	 */
	private void initUnits() {
		this.targetIndex = 0;
		// Array sizes follow battleSetup's id lists. The Fighter objects get their positions,
		// sprites and stats later in initBattle.
		this.playerUnits = new Fighter[battleSetup.heroIds.length];
		this.enemyUnits = new Fighter[battleSetup.enemyIds.length];

		int index;
		for (index = 0; index < this.playerUnits.length; ++index) {
			this.playerUnits[index] = new Fighter();
			this.playerUnits[index].unitId = battleSetup.heroIds[index];
		}

		for (index = 0; index < this.enemyUnits.length; ++index) {
			this.enemyUnits[index] = new Fighter();
			this.enemyUnits[index].unitId = battleSetup.enemyIds[index];
		}

		this.backgroundId = battleSetup.backgroundId;
		this.canEscape = battleSetup.canEscape;
		this.battleResult = battleSetup.result;
	}

	/**
	 * initUnits must run first, because the rest reads playerUnits, enemyUnits and backgroundId.
	 * loadBattleData then supplies the sprite maps, stat rows, origin and formation used to place
	 * each side.
	 */
	private void initBattle() {
		this.initUnits();
		this.loadBattleData();
		this.backUtil = new BorderPainter();
		this.cursorImg = GameUtil.loadImage("/fight/map_choose.png");
		this.numberImg1 = GameUtil.loadImage("/common/num03.png");
		this.numbersImg2 = GameUtil.loadImage("/common/num02.png");
		GameUtil.loadImage("/common/num06.png");
		// Icons are loaded as /common/fight<i>.png and /common/fightselect<i>.png for i from 0 to
		// 2.
		this.unitIcons = new Image[3][2];

		int index;
		for (index = 0; index < this.unitIcons.length; ++index) {
			this.unitIcons[index][0] = GameUtil.loadImage(new StringBuffer().append("/common/fight").append(index).append(".png").toString());
			this.unitIcons[index][1] = GameUtil.loadImage(new StringBuffer().append("/common/fightselect").append(index).append(".png").toString());
		}

		this.commandBarImg = GameUtil.loadImage("/fight/cmdpad.png");
		GameUtil.loadImage("/common/mpbar.png");
		GameUtil.loadImage("/common/hpbar.png");
		this.commandImg = GameUtil.loadImage("/fight/commond.png");
		this.commondbgImg = GameUtil.loadImage("/fight/commondbg.png");
		this.messageImg = GameUtil.loadImage("/fight/obtainwords.png");
		this.popupImg = GameUtil.loadImage("/fight/back.png");
		GameUtil.loadImage("/common/hpmpwords.png");
		this.criticalImg = GameUtil.loadImage("/common/num08.png");
		this.inflationImg = GameUtil.loadImage("/common/combalwords.png");
		this.hpDigitsImg = GameUtil.loadImage("/common/num09.png");
		this.mpDigitsImg = GameUtil.loadImage("/common/num10.png");
		this.gangImage = GameUtil.loadImage("/fight/gang.png");
		this.levelUpFlags = new boolean[this.playerUnits.length];
		this.learnedSkills = new Vector[this.playerUnits.length];

		// Heroes fill playerUnits in the order of the true entries of SaveData.unitActive, but the
		// formation offset comes from the save slot index. A hero in save slot 2 therefore stands
		// at formation 2 even when it is the first active one. The number of true entries must not
		// exceed playerUnits.length.
		for (index = 0; index < SaveData.unitActive.length; ++index) {
			if (SaveData.unitActive[index]) {
				// Example: originX 88, originY 120 and formationDx 30 put this hero at x 118 and
				// the enemy with the same index at x 58.
				this.playerUnits[this.counter].posX = originX + this.formationDx[index];
				this.playerUnits[this.counter].posY = originY + this.formationDy[index];
				this.playerUnits[this.counter].animIndices = this.playerStats[this.playerUnits[this.counter].unitId];
				this.playerUnits[this.counter].sprite = new MapView(GameData.spriteSheets[this.unitIds[this.playerUnits[this.counter].unitId]]);
				// Marks the sheet's slot as used by this battle. Every exit calls
				// battleSetup.clearDirtyImages().
				battleSetup.dirtyFlags[GameData.spriteSheets[this.unitIds[this.playerUnits[this.counter].unitId]].slot] = true;
				this.playerUnits[this.counter].playIdle();
				// Hero stats come from the save through computeDisplayStats. Enemy stats, below,
				// come from the baseStats in GameData.enemyDefs.
				this.playerUnits[this.counter].initStats(SaveData.units[this.playerUnits[this.counter].unitId].computeDisplayStats());
				this.playerUnits[this.counter].side = 0;
				loadUnitAssets(this.playerUnits[this.counter]);
				++this.counter;
			}
		}

		for (index = 0; index < this.enemyUnits.length; ++index) {
			this.enemyUnits[index].posX = originX - this.formationDx[index];
			this.enemyUnits[index].posY = originY + this.formationDy[index];
			this.enemyUnits[index].animIndices = this.enemyStats[this.enemyUnits[index].unitId];
			this.enemyUnits[index].sprite = new MapView(GameData.spriteSheets[this.enemyIds[this.enemyUnits[index].unitId]]);
			battleSetup.dirtyFlags[GameData.spriteSheets[this.enemyIds[this.enemyUnits[index].unitId]].slot] = true;
			this.enemyUnits[index].playIdle();
			this.enemyUnits[index].initStats(GameData.enemyDefs[this.enemyUnits[index].unitId].baseStats);
			this.enemyUnits[index].side = 1;
			loadUnitAssets(this.enemyUnits[index]);
			// An initial state of 1 changes the enemy's turn. updateChooseAction then always
			// prefers a skill, and only in that state does updateSkillTarget charge the enemy mp.
			this.enemyUnits[index].state = (byte) GameData.enemyDefs[this.enemyUnits[index].unitId].initialState;
		}

		this.overlay = new CommandPad();
		this.backgroundImage = GameUtil.loadImage(new StringBuffer().append("/BGimg/").append(this.backgroundId).append(".png").toString());
		// Both queues start from the fighters' current elapsed values. startTurn recomputes
		// turnOrder at each turn.
		this.computeTurnOrder(this.turnOrder, this.turnIsPlayer);
		this.computeTurnOrder(this.nextTurnOrder, this.nextTurnIsPlayer);
		this.state = -1;
	}

	/**
	 * One effect MapView per effect slot is shared by every skill with that effectSlot. A slot that is
	 * already filled is kept.
	 */
	private static void loadUnitAssets(Fighter unit) {
		// Heroes take their skill list from the save and enemies from their definition. Both paths
		// fill effect slots the same way.
		if (unit.side == 0) {
			ObjectList skills = SaveData.units[unit.unitId].skillIds;

			for (int index = 0; index < skills.size; ++index) {
				StatBlock skill = GameData.skillDefs[((Integer) skills.get(index)).intValue()];
				if (battleSetup.effectSprites[skill.effectSlot] == null) {
					battleSetup.effectSprites[skill.effectSlot] = new MapView(GameData.spriteSheets[skill.effectSheetId]);
				}
			}
		}

		if (unit.side == 1) {
			int[] skillIds = GameData.enemyDefs[unit.unitId].skillIds;

			for (int index = 0; index < skillIds.length; ++index) {
				int skillId = GameData.enemyDefs[unit.unitId].skillIds[index];
				StatBlock skill = GameData.skillDefs[skillId];
				if (battleSetup.effectSprites[skill.effectSlot] == null) {
					battleSetup.effectSprites[skill.effectSlot] = new MapView(GameData.spriteSheets[skill.effectSheetId]);
				}
			}
		}

	}

	/**
	 * Called by every exit. It pauses and stops the shared player, then starts trackId again at
	 * the stored volume.
	 */
	private static void resetSound() {
		SaveData.inventory.pause();
		SaveData.inventory.stop();
		SaveData.inventory.play(SaveData.inventory.trackId, SaveData.inventory.volume);
	}

	/**
	 * Fills order and isPlayer by simulating who acts next. Example: hero 0 (elapsed 0,
	 * tickInterval 30) against enemy 0 (elapsed 10, tickInterval 20) gives hero, enemy, hero,
	 * enemy and so on. The tie at 30 goes to the hero, because heroes are scanned first and an
	 * enemy needs a strictly lower time to replace one.
	 */
	private void computeTurnOrder(int[] order, boolean[] isPlayer) {
		int next = 0;
		int[] playerTimes = new int[this.playerUnits.length];
		int[] enemyTimes = new int[this.enemyUnits.length];

		for (int index = 0; index < this.playerUnits.length; ++index) {
			playerTimes[index] = this.playerUnits[index].elapsed;
		}

		for (int index = 0; index < this.enemyUnits.length; ++index) {
			enemyTimes[index] = this.enemyUnits[index].elapsed;
		}

		boolean player = false;

		// Each slot goes to the living unit (hp > 0) with the lowest simulated time, and
		// that time then grows by the unit's tickInterval. Times are copied, so Fighter.elapsed is
		// never changed here.
		for (int slot = 0; slot < order.length; ++slot) {
			// 10000 is the starting bound, so a time of 10000 or more is never picked. If nothing
			// is picked, the slot repeats the previous slot's unit and side, or enemy 0 in slot 0.
			int lowest = 10000;

			for (int index = 0; index < this.playerUnits.length; ++index) {
				if (this.playerUnits[index].hp > 0 && playerTimes[index] < lowest) {
					lowest = playerTimes[index];
					next = index;
					player = true;
				}
			}

			for (int index = 0; index < this.enemyUnits.length; ++index) {
				if (this.enemyUnits[index].hp > 0 && enemyTimes[index] < lowest) {
					lowest = enemyTimes[index];
					next = index;
					player = false;
				}
			}

			// The last slot's time is not advanced, because no later slot reads it.
			if (player && slot < order.length - 1) {
				playerTimes[next] += this.playerUnits[next].tickInterval;
			}

			if (!player && slot < order.length - 1) {
				enemyTimes[next] += this.enemyUnits[next].tickInterval;
			}

			order[slot] = next;
			isPlayer[slot] = player;
		}

	}

	/**
	 * Reads big-endian ints in this order: tile count and ids; hero count and sprite ids; 8 stat
	 * ints per hero; enemy count and sprite ids; 8 stat ints per enemy; originX and originY; then
	 * three dx,dy pairs. The stream comes from openResource, which returns one only after
	 * activationLevel reaches 1.
	 */
	private void loadBattleData() {
		try {
			String path = "/database/fights/d_d_fight_176_208";
			Class type = this.getClass();
			DataInputStream stream = new DataInputStream(openResource(type, path));
			this.tileIds = new int[stream.readInt()];

			for (int index = 0; index < this.tileIds.length; ++index) {
				this.tileIds[index] = stream.readInt();
			}

			int playerCount = stream.readInt();
			this.unitIds = new int[playerCount];

			for (int index = 0; index < this.unitIds.length; ++index) {
				this.unitIds[index] = stream.readInt();
			}

			this.playerStats = new int[playerCount][8];

			for (int index = 0; index < this.playerStats.length; ++index) {
				for (int column = 0; column < 8; ++column) {
					this.playerStats[index][column] = stream.readInt();
				}
			}

			int enemyCount = stream.readInt();
			this.enemyIds = new int[enemyCount];

			for (int index = 0; index < this.enemyIds.length; ++index) {
				this.enemyIds[index] = stream.readInt();
			}

			this.enemyStats = new int[enemyCount][8];

			for (int index = 0; index < this.enemyStats.length; ++index) {
				for (int column = 0; column < 8; ++column) {
					this.enemyStats[index][column] = stream.readInt();
				}
			}

			originX = stream.readInt();
			originY = stream.readInt();

			for (int index = 0; index < 3; ++index) {
				this.formationDx[index] = stream.readInt();
				this.formationDy[index] = stream.readInt();
			}

			stream.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Runs one step: sound, one state update, sprite animation, overlay and cursor bob, in that
	 * order.
	 */
	public final void update() {
		if (SaveData.musicEnabled) {
			// Resumes at 50 on every call while music is on and pauses otherwise, so a change of
			// the setting takes effect on the next step.
			SaveData.inventory.resume(50);
		} else {
			SaveData.inventory.pause();
		}

		// State codes: -1 intro, 0 start of turn, 1 choose action, 2 attack target, 3 skill menu,
		// 4 item menu, 6 attack, 8 skill target, 11 end of action, 12 end check, 13 skill playing,
		// 14 item playing, 15 item target, 16 message, 17 rewards, 18 cost above mp, 19
		// escaped, 20 command pad.
		switch (this.state) {
			case -1:
				this.updateIntro();
				break;
			case 0:
				this.startTurn();
				break;
			case 1:
				this.updateChooseAction();
				break;
			case 2:
				this.updateAttackTarget();
				break;
			case 3:
				this.updateSkillMenu();
				break;
			case 4:
				this.updateItemMenu();
				break;
			case 6:
				this.updateAttack();
				break;
			case 8:
				this.updateSkillTarget();
				break;
			case 11:
				this.endAction();
				break;
			case 12:
				this.checkBattleEnd();
				break;
			case 13:
				this.updateSkillPlaying();
				break;
			case 14:
				this.updateItemPlaying();
				break;
			case 15:
				this.updateItemTarget();
				break;
			case 16:
				this.updateMessage();
				break;
			case 17:
				this.updateRewards();
				break;
			case 18:
				this.updateWaitInput();
				break;
			case 19:
				this.updateEscape();
				break;
			case 20:
				this.updateCommandSelect();
				break;
			default:
				break;
		}

		// A living unit (fallen false) refreshes its normal sprite. A fallen one refreshes
		// dieSprite only while that sprite's active flag is false.
		for (int index = 0; index < this.playerUnits.length; ++index) {
			Fighter unit;
			if (!(unit = this.playerUnits[index]).fallen) {
				unit.sprite.advance();
			} else if (!unit.dieSprite.active) {
				unit.dieSprite.advance();
			}
		}

		for (int index = 0; index < this.enemyUnits.length; ++index) {
			Fighter unit;
			if (!(unit = this.enemyUnits[index]).fallen) {
				unit.sprite.advance();
			} else if (!unit.dieSprite.active) {
				unit.dieSprite.advance();
			}
		}

		this.overlay.update();
		this.tickBob();
	}

	/**
	 * Runs the escape message box, then leaves the battle without rewards. Hero hp and mp were
	 * already written back by applyStatus when the escape roll succeeded.
	 */
	private void updateEscape() {
		this.messageBox.update();
		if (this.messageBox.finished) {
			SaveData.inBattle = false;
			this.battleResult.finished = true;
			// battleOutcome 2 marks an escape, alongside 0 and 1 set by endAction.
			SaveData.battleOutcome = 2;
			battleSetup.clearDirtyImages();
			battleSetup = null;
			resetSound();
			SceneManager.setScene(this.parent);
		}

	}

	private void updateWaitInput() {
		// Post-increment means the check sees 0 to 20 as still waiting. The notice therefore stays
		// 21 frames and leaves on the 22nd, or at once on key 65536. It returns to state 1, not to
		// the skill menu.
		if (this.waitCounter++ > 20 || Input.isPressed(65536)) {
			this.waitCounter = 0;
			this.setState(1);
		}

		// Keys are cleared each frame so a press here does not carry into the state that follows.
		Input.clearKeys();
	}

	/**
	 * Waits a short delay, then hands the first turn to slot 0 of the queue that initBattle built,
	 * without recomputing it.
	 */
	private void updateIntro() {
		this.overlay.selectFirst();
		if (this.autoTicks++ > 10) {
			if (this.turnIsPlayer[0]) {
				this.currentUnit = this.playerUnits[this.turnOrder[0]];
				this.currentUnit.tick();
			} else {
				this.currentUnit = this.enemyUnits[this.turnOrder[0]];
				this.currentUnit.tick();
			}

			if (this.currentUnit.side == 0) {
				// Clears held keys before a hero's turn, so a press made during the intro does not
				// choose the first action.
				Input.clearKeys();
			}

			this.state = 1;
		}

	}

	/**
	 * Reward sequence: 0 each unit's experience and skills, 1 goldGained, 2 loot, 3 bonus items, 4
	 * leave.
	 */
	private void updateRewards() {
		switch (this.phase) {
			case 0:
				this.updatePhaseUnits();
				return;
			case 1:
				this.updatePhaseGold();
				return;
			case 2:
				this.updatePhaseItems();
				return;
			case 3:
				this.updatePhaseBonusItems();
				return;
			case 4:
				this.endBattle();
				break;
			default:
				break;
		}

	}

	/**
	 * Walks playerUnits one hero at a time. A hero with hp 0 or less gets no experience and is
	 * skipped at once. After the last hero, phase moves to 1 and unitIndex goes back to 0.
	 */
	private void updatePhaseUnits() {
		if (this.unitIndex < this.playerUnits.length) {
			if (this.playerUnits[this.unitIndex].hp <= 0) {
				++this.unitIndex;
				if (this.unitIndex >= this.playerUnits.length) {
					++this.phase;
					this.unitIndex = 0;
					this.textShown = false;
				}
				return;
			}

			switch (this.subState) {
				case 0:
					this.updatePhaseLevelUp();
					return;
				case 1:
					this.updatePhaseSkills();
					return;
				case 2:
					// Step 2 closes this hero: its level-up mark and learned list are cleared, and
					// the next hero starts at step 0 with no popup showing.
					this.subState = 0;
					if (this.levelUpFlags[this.unitIndex]) {
						this.levelUpFlags[this.unitIndex] = false;
					}

					this.learnedSkills[this.unitIndex] = null;
					++this.unitIndex;
					this.textShown = false;
					break;
				default:
					break;
			}
			return;
		}

		++this.phase;
		this.unitIndex = 0;
		this.textShown = false;
	}

	/**
	 * Takes the next (id, count + 1) pair when no popup is showing. Example: a stored pair (7, 3)
	 * shows item 7 with X 2 and adds 2 to SaveData.itemStock[7]. With the list empty and no popup
	 * showing, phase moves to 3.
	 */
	private void updatePhaseItems() {
		if (this.items != null && this.items.size() > 0) {
			if (!this.textShown) {
				int itemId = ((Integer) this.items.firstElement()).intValue();
				this.items.removeElementAt(0);
				int amount = ((Integer) this.items.firstElement()).intValue();
				this.items.removeElementAt(0);
				this.statusText = new StringBuffer().append(GameData.itemDefs[itemId].name).append(" X ").append(amount - 1).toString();
				SaveData.itemStock[itemId] += amount - 1;
				this.textShown = true;
			}
		} else if (!this.textShown) {
			++this.phase;
		}

		// The confirm release hides the popup, and the next frame takes the next pair.
		if (this.textShown && Input.releaseKey(49184)) {
			this.textShown = false;
			Input.clearKeys();
		}

	}

	/**
	 * Same flow as updatePhaseItems, but the pairs name equipment: names come from
	 * GameData.equipDefs and counts go to SaveData.equipStock. An empty list moves phase to 4.
	 */
	private void updatePhaseBonusItems() {
		if (this.followItems != null && this.followItems.size() > 0) {
			if (!this.textShown) {
				int itemId = ((Integer) this.followItems.firstElement()).intValue();
				this.followItems.removeElementAt(0);
				int amount = ((Integer) this.followItems.firstElement()).intValue();
				this.followItems.removeElementAt(0);
				this.statusText = new StringBuffer().append(GameData.equipDefs[itemId].name).append(" X ").append(amount - 1).toString();
				SaveData.equipStock[itemId] += amount - 1;
				this.textShown = true;
			}
		} else if (!this.textShown) {
			++this.phase;
		}

		if (this.textShown && Input.releaseKey(49184)) {
			this.textShown = false;
			Input.clearKeys();
		}

	}

	/**
	 * Adds goldGained on the first frame only, then waits for the confirm release before moving to
	 * phase 2.
	 */
	private void updatePhaseGold() {
		if (!this.textShown) {
			SaveData.gold += this.goldGained;
			this.textShown = true;
			return;
		}

		if (Input.releaseKey(49184)) {
			this.textShown = false;
			++this.phase;
			Input.clearKeys();
		}

	}

	private void updatePhaseLevelUp() {
		if (!this.textShown) {
			// Adds experience once, then levels up while experience reaches levelUpExp[level - 1]
			// and level is below levelCap.
			SaveData.units[this.playerUnits[this.unitIndex].unitId].experience += this.expGained;
			this.learnedSkills[this.unitIndex] = new Vector();

			// levelUpExp is read before the level cap is checked, so it needs at least levelCap
			// entries. Example: levelUpExp {100, 250, 500} with 260 experience at level 1 gives
			// level 3.
			while (SaveData.units[this.playerUnits[this.unitIndex].unitId].experience >= GameData.heroDefs[this.playerUnits[this.unitIndex].unitId].levelUpExp[SaveData.units[this.playerUnits[this.unitIndex].unitId].level - 1]
					&& SaveData.units[this.playerUnits[this.unitIndex].unitId].level < GameData.heroDefs[this.playerUnits[this.unitIndex].unitId].levelCap) {
				this.levelUpFlags[this.unitIndex] = true;
				SaveData.units[this.playerUnits[this.unitIndex].unitId].levelUp();
				SaveData.units[this.playerUnits[this.unitIndex].unitId].updateBaseStats();
				// Each level reached refills hp and mp to the new computed maximum, read from
				// computeStats()[0] and [1].
				this.playerUnits[this.unitIndex].hp = SaveData.units[this.playerUnits[this.unitIndex].unitId].computeStats()[0];
				this.playerUnits[this.unitIndex].mp = SaveData.units[this.playerUnits[this.unitIndex].unitId].computeStats()[1];
				int[] levels = GameData.heroDefs[this.playerUnits[this.unitIndex].unitId].skillLevels;

				// A skill is learned when its skillLevels entry equals the level just reached.
				// addUniqueIndex adds it to the save, and only skills that were not already known
				// go into learnedSkills for display.
				for (int index = 0; index < levels.length; ++index) {
					if (levels[index] == SaveData.units[this.playerUnits[this.unitIndex].unitId].level
							&& addUniqueIndex(SaveData.units[this.playerUnits[this.unitIndex].unitId], GameData.heroDefs[this.playerUnits[this.unitIndex].unitId].levelSkillIds[index])) {
						this.learnedSkills[this.unitIndex].addElement(new Integer(GameData.heroDefs[this.playerUnits[this.unitIndex].unitId].levelSkillIds[index]));
					}
				}
			}

			this.textShown = true;
			return;
		}

		// The confirm release moves to step 1, the learned skills.
		if (Input.releaseKey(49184)) {
			this.textShown = false;
			++this.subState;
			Input.clearKeys();
		}

	}

	/**
	 * Shows one newly learned skill name per confirm. When the list is empty or null and no popup
	 * is showing, statusText is blanked and the step moves to 2.
	 */
	private void updatePhaseSkills() {
		if (!this.textShown && this.learnedSkills[this.unitIndex] != null && this.learnedSkills[this.unitIndex].size() > 0) {
			int skillId = ((Integer) this.learnedSkills[this.unitIndex].firstElement()).intValue();
			this.statusText = GameData.skillDefs[skillId].name;
			this.learnedSkills[this.unitIndex].removeElementAt(0);
			if (!this.textShown) {
				this.textShown = true;
			}
		} else if (!this.textShown) {
			this.statusText = "";
			++this.subState;
		}

		if (this.textShown && Input.releaseKey(49184)) {
			this.textShown = false;
			Input.clearKeys();
		}

	}

	/**
	 * Phase 4: resets phase, sets the result flags and leaves. Images are cleared through
	 * battleSetup before the reference is dropped.
	 */
	private void endBattle() {
		this.phase = 0;
		SaveData.inBattle = false;
		this.battleResult.finished = true;
		battleSetup.clearDirtyImages();
		battleSetup = null;
		resetSound();
		SceneManager.setScene(this.parent);
		Input.clearKeys();
	}

	/**
	 * Linear search of the hero's skill ids. It adds the id only when absent and returns true only
	 * in that case, so a skill known before the level-up is not announced.
	 */
	private static boolean addUniqueIndex(PlayerState unit, int skillId) {
		boolean found = false;

		for (int index = 0; index < unit.skillIds.size; ++index) {
			if (((Integer) unit.skillIds.get(index)).intValue() == skillId) {
				found = true;
			}
		}

		if (!found) {
			unit.skillIds.add(new Integer(skillId));
		}

		return !found;
	}

	/**
	 * Runs once after endAction sets battleOutcome. Outcome 0 (all enemies down) prepares rewards
	 * and goes to state 17. Any other outcome writes hero hp and mp back and leaves straight to
	 * parent.
	 */
	private void checkBattleEnd() {
		if (SaveData.battleOutcome == 0) {
			this.prepareRound();
			Input.clearKeys();
			this.state = 17;
			return;
		}

		for (int index = 0; index < this.playerUnits.length; ++index) {
			this.applyStatus(index);
		}

		SaveData.inBattle = false;
		this.battleResult.finished = true;
		battleSetup.clearDirtyImages();
		battleSetup = null;
		resetSound();
		SceneManager.setScene(this.parent);
	}

	/**
	 * Sums the experience of every enemy in the battle. The total is given in full to each living
	 * hero.
	 */
	private void computeAttackTotal() {
		int total = 0;

		for (int index = 0; index < this.enemyUnits.length; ++index) {
			total += GameData.enemyDefs[this.enemyUnits[index].unitId].experience;
		}

		this.expGained = total;
	}

	/**
	 * Writes hero hp and mp into the save, sums experience and gold, then rolls for drops.
	 */
	private void prepareRound() {
		for (int index = 0; index < this.playerUnits.length; ++index) {
			this.applyStatus(index);
		}

		this.computeAttackTotal();
		this.computeGoldGained();
		// Drops are rolled once for the whole battle: both lists are built only on a roll below 20
		// in the range 1 to 100. Otherwise they keep their earlier contents, which are empty on a
		// new canvas or after the reward phases have used them up.
		if (GameUtil.randomRange(1, 100) < 20) {
			this.buildLootList();
			this.buildBonusList();
		}

	}

	// Pairs of (item id, count + 1) for the bonus drops of all enemies
	private void buildBonusList() {
		// Each flagged drop adds one to its pair. The first drop of id 7 appends (7, 1), and the
		// scan at once raises it to (7, 2). A second drop of 7 gives (7, 3). A first drop of id 9
		// is appended as (9, 1) when the scan reaches the last pair, and the scan's next pass
		// raises it to (9, 2).
		this.followItems = new Vector();

		for (int enemy = 0; enemy < this.enemyUnits.length; ++enemy) {
			int[] itemIds = GameData.enemyDefs[this.enemyUnits[enemy].unitId].equipDropIds;

			for (int index = 0; index < itemIds.length; ++index) {
				if (GameData.enemyDefs[this.enemyUnits[enemy].unitId].equipDropFlags[index]) {
					if (this.followItems.size() == 0) {
						this.followItems.addElement(new Integer(itemIds[index]));
						this.followItems.addElement(new Integer(1));
					}

					for (int pair = 0; pair < this.followItems.size() / 2; ++pair) {
						if (((Integer) this.followItems.elementAt(pair * 2)).intValue() == itemIds[index]) {
							// Replaces the count in place: the new count is inserted after the old
							// one, and then the old one is removed.
							this.followItems.insertElementAt(new Integer(((Integer) this.followItems.elementAt(pair * 2 + 1)).intValue() + 1), 2 * pair + 2);
							this.followItems.removeElementAt(pair * 2 + 1);
							break;
						}

						if (pair >= this.followItems.size() / 2 - 1) {
							this.followItems.addElement(new Integer(itemIds[index]));
							this.followItems.addElement(new Integer(1));
						}
					}
				}
			}
		}

	}

	// Pairs of (item id, count + 1) for the loot of all enemies
	private void buildLootList() {
		// Same pairing as buildBonusList, but over itemDropIds and itemDropFlags. These pairs go
		// to SaveData.itemStock in phase 2.
		this.items = new Vector();

		for (int enemy = 0; enemy < this.enemyUnits.length; ++enemy) {
			int[] itemIds = GameData.enemyDefs[this.enemyUnits[enemy].unitId].itemDropIds;

			for (int index = 0; index < itemIds.length; ++index) {
				if (GameData.enemyDefs[this.enemyUnits[enemy].unitId].itemDropFlags[index]) {
					if (this.items.size() == 0) {
						this.items.addElement(new Integer(itemIds[index]));
						this.items.addElement(new Integer(1));
					}

					for (int pair = 0; pair < this.items.size() / 2; ++pair) {
						if (((Integer) this.items.elementAt(pair * 2)).intValue() == itemIds[index]) {
							this.items.insertElementAt(new Integer(((Integer) this.items.elementAt(pair * 2 + 1)).intValue() + 1), 2 * pair + 2);
							this.items.removeElementAt(pair * 2 + 1);
							break;
						}

						if (pair >= this.items.size() / 2 - 1) {
							this.items.addElement(new Integer(itemIds[index]));
							this.items.addElement(new Integer(1));
						}
					}
				}
			}
		}

	}

	/**
	 * Sums the gold of every enemy. Phase 1 adds the total to SaveData.gold once.
	 */
	private void computeGoldGained() {
		int total = 0;

		for (int index = 0; index < this.enemyUnits.length; ++index) {
			total += GameData.enemyDefs[this.enemyUnits[index].unitId].gold;
		}

		this.goldGained = total;
	}

	/**
	 * Writes the battle values back to the save. A fallen unit keeps 1 in baseStats[0], and baseStats[1] is
	 * floored at 0.
	 */
	private void applyStatus(int index) {
		if (this.playerUnits[index].hp <= 0) {
			SaveData.units[this.playerUnits[index].unitId].baseStats[0] = 1;
		} else {
			SaveData.units[this.playerUnits[index].unitId].baseStats[0] = this.playerUnits[index].hp;
		}

		if (this.playerUnits[index].mp <= 0) {
			SaveData.units[this.playerUnits[index].unitId].baseStats[1] = 0;
			return;
		}

		SaveData.units[this.playerUnits[index].unitId].baseStats[1] = this.playerUnits[index].mp;
	}

	/**
	 * Runs the message box of a turn that did not escape, then ends the turn through state 11.
	 */
	private void updateMessage() {
		this.messageBox.update();
		if (this.messageBox.finished) {
			this.state = 11;
		}

	}

	/**
	 * Dispatches a playing item by the low nibble of its category: 1 the user, 2 one hero at
	 * targetIndex, 3 all heroes, 4 one enemy at targetIndex, 5 all enemies. Only high nibbles 16
	 * and 32 act.
	 */
	private void updateItemPlaying() {
		if ((this.selectedItem.category & 240) == 16 || (this.selectedItem.category & 240) == 32) {
			switch (this.selectedItem.category & 15) {
				case 1:
					this.healSingle(this.currentUnit);
					return;
				case 2:
					this.healSingle(this.playerUnits[this.targetIndex]);
					return;
				case 3:
					this.healGroup(this.playerUnits);
					return;
				case 4:
					this.attackSingle(this.enemyUnits[this.targetIndex]);
					return;
				case 5:
					this.handleGroupTarget(this.enemyUnits);
					break;
				default:
					break;
			}
		}

	}

	private void attackSingle(Fighter target) {
		// sprite.active doubles as an applied-once flag. The effect lands on the first frame the
		// sprite is finished while inactive, and active stays true until the numbers finish.
		if (!this.currentUnit.sprite.active && this.currentUnit.sprite.finished) {
			this.currentUnit.playIdle();
			this.applyItemEffect(target);
			this.currentUnit.sprite.active = true;
		}

		this.advanceDamageNumbers(target);
		if (this.currentUnit.sprite.active && !hasDamageNumbers(target)) {
			this.state = 11;
			this.currentUnit.sprite.active = false;
		}
	}

	/**
	 * Group form of attackSingle. The effect lands once on each living target, and the state ends
	 * when no target has damage numbers left.
	 */
	private void handleGroupTarget(Fighter[] targets) {
		if (!this.currentUnit.sprite.active && this.currentUnit.sprite.finished) {
			this.currentUnit.playIdle();

			for (int index = 0; index < targets.length; ++index) {
				if (targets[index].hp > 0) {
					this.applyItemEffect(targets[index]);
				}
			}

			this.currentUnit.sprite.active = true;
		}

		for (int index = 0; index < targets.length; ++index) {
			if (targets[index].hp > 0) {
				this.advanceDamageNumbers(targets[index]);
			}
		}

		if (this.currentUnit.sprite.active && !anyDamageNumbers(targets)) {
			this.state = 11;
			this.currentUnit.sprite.active = false;
		}
	}

	/**
	 * Subtracts effects[0] from the target's hp and effects[1] from its mp, and queues effects[0]
	 * as a rising number starting at rise 0.
	 */
	private void applyItemEffect(Fighter target) {
		int[] number = new int[2];
		number[1] = this.selectedItem.effects[0];
		target.damageNumbers.add(number);
		target.hp -= this.selectedItem.effects[0];
		target.mp -= this.selectedItem.effects[1];
	}

	/**
	 * Heal counterpart of attackSingle, using heal numbers instead of damage numbers.
	 */
	private void healSingle(Fighter target) {
		if (!this.currentUnit.sprite.active && this.currentUnit.sprite.finished) {
			this.currentUnit.playIdle();
			this.applyItemHeal(target);
			this.currentUnit.sprite.active = true;
		}

		this.advanceHealNumbers(target);
		if (this.currentUnit.sprite.active && !hasHealNumbers(target)) {
			this.state = 11;
			this.currentUnit.sprite.active = false;
		}
	}

	/**
	 * Group heal: only heroes with hp above 0 are healed and waited on, so an item does not revive
	 * fallen heroes.
	 */
	private void healGroup(Fighter[] targets) {
		if (!this.currentUnit.sprite.active && this.currentUnit.sprite.finished) {
			this.currentUnit.playIdle();

			for (int index = 0; index < targets.length; ++index) {
				if (targets[index].hp > 0) {
					this.applyItemHeal(targets[index]);
				}
			}

			this.currentUnit.sprite.active = true;
		}

		for (int index = 0; index < targets.length; ++index) {
			if (targets[index].hp > 0) {
				this.advanceHealNumbers(targets[index]);
			}
		}

		if (this.currentUnit.sprite.active && !anyHealNumbers(targets)) {
			this.state = 11;
			this.currentUnit.sprite.active = false;
		}
	}

	private void updateItemTarget() {
		// Each path uses one count of a consumable item and drops its menu row once
		// SaveData.itemStock reaches 0.
		if (this.currentUnit.side == 0 && ((this.selectedItem.category & 240) == 16 || (this.selectedItem.category & 240) == 32)) {
			switch (this.selectedItem.category & 15) {
				case 1:
					// Self-use needs no target, so the item plays at once.
					this.currentUnit.playItem();
					this.showMenu = false;
					this.state = 14;
					if (this.selectedItem.consumable) {
						int itemId = ((Integer) this.itemIndices.elementAt(this.menu.selected)).intValue();
						--SaveData.itemStock[itemId];
						if (SaveData.itemStock[itemId] <= 0) {
							this.itemIndices.removeElementAt(this.menu.selected);
						}
						return;
					}
					break;
				case 2:
					this.showMenu = false;
					// With one living hero, the target is set and the item used at once. With
					// more, the arrow keys move the target, the confirm release uses the item, and
					// key 65536 goes back to the item menu.
					if (countAlive(this.playerUnits) > 1) {
						this.cycleTarget();
					} else {
						for (int index = 0; index < this.playerUnits.length; ++index) {
							if (this.playerUnits[index].hp > 0) {
								this.targetIndex = index;
							}
						}

						this.currentUnit.playItem();
						this.state = 14;
						if (this.selectedItem.consumable) {
							int itemId = ((Integer) this.itemIndices.elementAt(this.menu.selected)).intValue();
							--SaveData.itemStock[itemId];
							if (SaveData.itemStock[itemId] <= 0) {
								this.itemIndices.removeElementAt(this.menu.selected);
							}
						}
					}

					if (Input.releaseKey(49184)) {
						this.currentUnit.playItem();
						if (this.selectedItem.consumable) {
							int itemId = ((Integer) this.itemIndices.elementAt(this.menu.selected)).intValue();
							--SaveData.itemStock[itemId];
							if (SaveData.itemStock[itemId] <= 0) {
								this.itemIndices.removeElementAt(this.menu.selected);
							}
						}

						this.state = 14;
					}

					if (Input.releaseKey(65536)) {
						this.state = 4;
						return;
					}
					break;
				// All-hero items need no target and play at once.
				case 3:
					this.currentUnit.playItem();
					this.showMenu = false;
					if (this.selectedItem.consumable) {
						int itemId = ((Integer) this.itemIndices.elementAt(this.menu.selected)).intValue();
						--SaveData.itemStock[itemId];
						if (SaveData.itemStock[itemId] <= 0) {
							this.itemIndices.removeElementAt(this.menu.selected);
						}
					}

					this.state = 14;
					return;
				case 4:
					// Enemy-target items follow the same choose-or-use-now rule as case 2, over
					// enemyUnits.
					this.showMenu = false;
					if (countAlive(this.enemyUnits) > 1) {
						this.cycleEnemyTarget();
					} else {
						for (int index = 0; index < this.enemyUnits.length; ++index) {
							if (this.enemyUnits[index].hp > 0) {
								this.targetIndex = index;
							}
						}

						this.currentUnit.playItem();
						if (this.selectedItem.consumable) {
							int itemId = ((Integer) this.itemIndices.elementAt(this.menu.selected)).intValue();
							--SaveData.itemStock[itemId];
							if (SaveData.itemStock[itemId] <= 0) {
								this.itemIndices.removeElementAt(this.menu.selected);
							}
						}

						this.state = 14;
					}

					if (Input.releaseKey(49184)) {
						this.currentUnit.playItem();
						if (this.selectedItem.consumable) {
							int itemId = ((Integer) this.itemIndices.elementAt(this.menu.selected)).intValue();
							--SaveData.itemStock[itemId];
							if (SaveData.itemStock[itemId] <= 0) {
								this.itemIndices.removeElementAt(this.menu.selected);
							}
						}

						this.state = 14;
					}

					if (Input.releaseKey(65536)) {
						this.state = 4;
						return;
					}
					break;
				case 5:
					this.currentUnit.playItem();
					this.showMenu = false;
					if (this.selectedItem.consumable) {
						int itemId = ((Integer) this.itemIndices.elementAt(this.menu.selected)).intValue();
						--SaveData.itemStock[itemId];
						if (SaveData.itemStock[itemId] <= 0) {
							this.itemIndices.removeElementAt(this.menu.selected);
						}
					}

					this.state = 14;
					break;
				default:
					break;
			}
		}

	}

	/**
	 * Queues the hp and mp amounts as separate rising numbers, each only when positive. Both are
	 * drawn with the same heal digits.
	 */
	private void applyItemHeal(Fighter target) {
		int[] heal = new int[2];
		heal[1] = this.selectedItem.effects[0];
		if (heal[1] > 0) {
			target.healNumbers.add(heal);
		}

		int[] mana = new int[2];
		mana[1] = this.selectedItem.effects[1];
		if (mana[1] > 0) {
			target.healNumbers.add(mana);
		}

		target.hp += this.selectedItem.effects[0];
		target.mp += this.selectedItem.effects[1];
		// Healing is capped at the unit's computed maximum. computeStats()[0] caps hp and
		// [1] caps mp.
		if (target.hp > SaveData.units[target.unitId].computeStats()[0]) {
			target.hp = SaveData.units[target.unitId].computeStats()[0];
		}

		if (target.mp > SaveData.units[target.unitId].computeStats()[1]) {
			target.mp = SaveData.units[target.unitId].computeStats()[1];
		}

	}

	/**
	 * Runs the playing skill for one frame. For heroes, the ally cases (1 to 3) act on playerUnits
	 * and the hostile cases (4, 5) on enemyUnits. For enemies the sides swap, so case 2 heals an
	 * enemy and case 4 hits a hero.
	 */
	private void updateSkillPlaying() {
		if (this.currentUnit.side == 0) {
			if ((this.selectedSkill.category & 240) == 16 || (this.selectedSkill.category & 240) == 32) {
				switch (this.selectedSkill.category & 15) {
					case 1:
						this.skillHealSingle(this.currentUnit);
						break;
					case 2:
						this.skillHealSingle(this.playerUnits[this.targetIndex]);
						break;
					case 3:
						this.skillHealGroup(this.playerUnits);
						break;
					case 4:
						this.handleCollisionSingle(this.enemyUnits[this.targetIndex]);
						break;
					case 5:
						this.handleCollisionGroup(this.enemyUnits);
						break;
					default:
						break;
				}
			}
		} else if ((this.selectedSkill.category & 240) == 16 || (this.selectedSkill.category & 240) == 32) {
			switch (this.selectedSkill.category & 15) {
				case 1:
					this.skillHealSingle(this.currentUnit);
					break;
				case 2:
					this.skillHealSingle(this.enemyUnits[this.targetIndex]);
					break;
				case 3:
					this.skillHealGroup(this.enemyUnits);
					break;
				case 4:
					this.handleCollisionSingle(this.playerUnits[this.targetIndex]);
					break;
				case 5:
					this.handleCollisionGroup(this.playerUnits);
					break;
				default:
					break;
			}
		}

		// A handler may set effectSprite to null on its final frame, so the null test guards this
		// advance.
		if (this.effectSprite != null) {
			this.effectSprite.advance();
		}

	}

	/**
	 * Reads the special points that the effect sprite reports this frame. A third value above 10
	 * is a hit whose scale is that value minus 10, so 25 gives scale 15. A fourth value above 10
	 * starts a screen shake of that value minus 10 pixels.
	 */
	private void handleCollisionSingle(Fighter target) {
		if (this.currentUnit.sprite.finished) {
			this.currentUnit.playIdle();
			this.currentUnit.sprite.active = true;
		}

		int count = this.effectSprite.renderer.countSpecial();

		for (int index = 0; index < count; ++index) {
			int[] collision = this.effectSprite.renderer.getSpecialPoint(index);
			System.out.println(new StringBuffer().append("collision").append(collision[0]).append(",").append(collision[1])
					.append(",").append(collision[2]).append(",").append(collision[3]).toString());
			if (collision[2] - 10 > 0) {
				this.applyHitDamage(collision[2] - 10, target);
				// Each hit raises the user's combo count and queues the new count as a combo
				// number.
				++this.currentUnit.comboCount;
				queueComboNumber(this.currentUnit);
			}

			if (collision[3] - 10 > 0) {
				this.pendingHit = collision[3] - 10;
				this.counter = 0;
			}
		}

		this.advanceDamageNumbers(target);
		this.advanceComboNumbers(this.currentUnit);
		this.updateShake();
		// The skill ends only when the floating numbers are gone, the effect sprite reports finished
		// and the shake has run down to 0.
		if (!hasDamageNumbers(target) && this.currentUnit.sprite.active && this.effectSprite.finished && this.pendingHit == 0) {
			this.currentUnit.comboCount = 0;
			this.state = 11;
			this.effectSprite = null;
			this.currentUnit.sprite.active = false;
		}
	}

	/**
	 * Group form of handleCollisionSingle. Each special point hits every living target, and each
	 * of those hits adds one to the combo.
	 */
	private void handleCollisionGroup(Fighter[] targets) {
		if (this.currentUnit.sprite.finished) {
			this.currentUnit.playIdle();
			this.currentUnit.sprite.active = true;
		}

		int count = this.effectSprite.renderer.countSpecial();

		for (int index = 0; index < count; ++index) {
			int[] collision = this.effectSprite.renderer.getSpecialPoint(index);

			for (int unit = 0; unit < targets.length; ++unit) {
				if (targets[unit].hp > 0) {
					System.out.println(new StringBuffer().append("群collision[0]").append(collision[0])
							.append("collision[1]").append(collision[1]).append("collision[2]").append(collision[2])
							.append("collision[3]").append(collision[3]).toString());
					if (collision[2] - 10 > 0) {
						this.applyHitDamage(collision[2] - 10, targets[unit]);
						++this.currentUnit.comboCount;
						queueComboNumber(this.currentUnit);
					}

					if (collision[3] - 10 > 0) {
						this.pendingHit = collision[3] - 10;
						this.counter = 0;
					}
				}
			}
		}

		for (int index = 0; index < targets.length; ++index) {
			this.advanceDamageNumbers(targets[index]);
		}

		this.advanceComboNumbers(this.currentUnit);
		this.updateShake();
		if (!anyDamageNumbers(targets) && this.currentUnit.sprite.active && this.effectSprite.finished && this.pendingHit == 0) {
			this.currentUnit.comboCount = 0;
			this.state = 11;
			this.effectSprite = null;
			this.currentUnit.sprite.active = false;
		}
	}

	/**
	 * Example: costs[2] of 80, target defence 30 and scale 10 give (80 - 30) * 10 / 10 = 50. hp
	 * then stops at 0.
	 */
	private void applyHitDamage(int scale, Fighter target) {
		int[] number = new int[2];
		target.playHurt();
		// Same formula as applyAttackDamage, but the skill's costs[2] replaces the attacker's
		// attack.
		if (this.selectedSkill.costs[2] - target.defence < 0) {
			target.lastDamage = 0;
		} else {
			target.lastDamage = (this.selectedSkill.costs[2] - target.defence) * scale / 10;
		}

		number[1] = target.lastDamage;
		target.hp -= number[1];
		if (target.hp <= 0) {
			target.hp = 0;
		}

		target.damageNumbers.add(number);
	}

	/**
	 * Stores the combo count at the time of the hit, so later hits queue larger numbers instead of
	 * changing this one.
	 */
	private static void queueComboNumber(Fighter unit) {
		int[] number = new int[2];
		number[1] = unit.comboCount;
		unit.comboNumbers.add(number);
	}

	/**
	 * Applies one heal of costs[0] per special point the effect reports each frame. The points'
	 * values are not read, only their count.
	 */
	private void skillHealSingle(Fighter target) {
		if (this.currentUnit.sprite.finished) {
			this.currentUnit.playIdle();
			this.currentUnit.sprite.active = true;
		}

		int count = this.effectSprite.renderer.countSpecial();

		for (int index = 0; index < count; ++index) {
			this.effectSprite.renderer.getSpecialPoint(index);
			this.applySkillHealSingle(target);
		}

		this.advanceHealNumbers(target);
		if (this.currentUnit.sprite.active && this.effectSprite.finished && !hasHealNumbers(target)) {
			this.state = 11;
			this.effectSprite = null;
			this.currentUnit.sprite.active = false;
		}
	}

	/**
	 * Group heal: each special point heals every living unit of targets once, and only living
	 * units are waited on for heal numbers.
	 */
	private void skillHealGroup(Fighter[] targets) {
		if (this.currentUnit.sprite.finished) {
			this.currentUnit.playIdle();
			this.currentUnit.sprite.active = true;
		}

		int count = this.effectSprite.renderer.countSpecial();

		for (int index = 0; index < count; ++index) {
			this.effectSprite.renderer.getSpecialPoint(index);

			for (int unit = 0; unit < targets.length; ++unit) {
				if (targets[unit].hp > 0) {
					this.applySkillHealSingle(targets[unit]);
				}
			}
		}

		for (int index = 0; index < targets.length; ++index) {
			if (targets[index].hp > 0) {
				this.advanceHealNumbers(targets[index]);
			}
		}

		if (this.currentUnit.sprite.active && this.effectSprite.finished && !anyHealNumbers(targets)) {
			this.state = 11;
			this.effectSprite = null;
			this.currentUnit.sprite.active = false;
		}
	}

	private static boolean hasHealNumbers(Fighter unit) {
		if (unit.healNumbers.size <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * True when any unit of the array still has a heal number rising; group heals stay open until
	 * this is false.
	 */
	private static boolean anyHealNumbers(Fighter[] units) {
		for (int index = 0; index < units.length; ++index) {
			if (units[index].healNumbers.size > 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Each entry is {rise, value}. The loop steps the index back after a removal, so the entry
	 * that slides into that position is not skipped.
	 */
	private void advanceHealNumbers(Fighter unit) {
		for (int index = 0; index < unit.healNumbers.size; ++index) {
			int[] number = (int[]) unit.healNumbers.get(index);
			number[0] += this.moveStepX;
			if (number[0] > this.offsetX) {
				unit.healNumbers.remove(index);
				--index;
			}
		}

	}

	private void applySkillHealSingle(Fighter target) {
		int[] number = new int[2];
		number[1] = this.selectedSkill.costs[0];
		// Only costs[0] is restored. It is capped at computeStats()[0], and the number is queued
		// even when the cap cuts it.
		target.hp += number[1];
		target.healNumbers.add(number);
		if (target.hp > SaveData.units[target.unitId].computeStats()[0]) {
			target.hp = SaveData.units[target.unitId].computeStats()[0];
		}

	}

	/**
	 * Pays for and starts the chosen skill, picking a target first where the category needs one.
	 * Heroes confirm a single target with key 16384 and return to the skill menu with 65536.
	 * Enemies pick a random living target on their own.
	 */
	private void updateSkillTarget() {
		if (this.currentUnit.side == 0 && ((this.selectedSkill.category & 240) == 16 || (this.selectedSkill.category & 240) == 32)) {
			switch (this.selectedSkill.category & 15) {
				case 1:
					this.currentUnit.playSkill();
					// The skill's costs[1] is paid out of mp, which updateSkillMenu
					// checked against the cost before reaching this state.
					this.currentUnit.mp -= this.selectedSkill.costs[1];
					this.state = 13;
					this.showMenu = false;
					break;
				case 2:
					// Puts the user's sprite back at its own position before an ally is chosen.
					this.currentUnit.sprite.setPosition(this.currentUnit.posX, this.currentUnit.posY);
					this.showMenu = false;
					if (countAlive(this.playerUnits) > 1) {
						this.cycleTarget();
					} else {
						for (int index = 0; index < this.playerUnits.length; ++index) {
							if (this.playerUnits[index].hp > 0) {
								this.targetIndex = index;
							}
						}

						this.currentUnit.playSkill();
						this.currentUnit.mp -= this.selectedSkill.costs[1];
						this.state = 13;
					}

					if (Input.releaseKey(16384)) {
						this.currentUnit.playSkill();
						this.currentUnit.mp -= this.selectedSkill.costs[1];
						this.state = 13;
					}

					if (Input.releaseKey(65536)) {
						this.state = 3;
					}
					break;
				case 3:
					this.currentUnit.playSkill();
					this.currentUnit.mp -= this.selectedSkill.costs[1];
					this.state = 13;
					this.showMenu = false;
					break;
				case 4:
					this.showMenu = false;
					if (countAlive(this.enemyUnits) > 1) {
						this.cycleEnemyTarget();
					} else {
						// With one living enemy, the skill starts at once on the targetIndex that
						// setState already moved onto a living enemy.
						this.currentUnit.playSkill();
						this.currentUnit.mp -= this.selectedSkill.costs[1];
						this.state = 13;
					}

					if (Input.releaseKey(16384)) {
						this.currentUnit.playSkill();
						this.currentUnit.mp -= this.selectedSkill.costs[1];
						this.state = 13;
					}

					if (Input.releaseKey(65536)) {
						this.state = 3;
					}
					break;
				case 5:
					this.currentUnit.playSkill();
					this.currentUnit.mp -= this.selectedSkill.costs[1];
					this.state = 13;
					this.showMenu = false;
					break;
				default:
					break;
			}
		}

		// Enemies pay costs[1] only while in state 1.
		if (this.currentUnit.side == 1 && ((this.selectedSkill.category & 240) == 16 || (this.selectedSkill.category & 240) == 32)) {
			switch (this.selectedSkill.category & 15) {
				case 1:
					this.currentUnit.playSkill();
					if (this.currentUnit.state == 1) {
						this.currentUnit.mp -= this.selectedSkill.costs[1];
					}

					this.state = 13;
					return;
				case 2:
					// Draws indexes until one has hp above 0, so at least one living unit must
					// exist on that side. Case 2 picks among the enemy's own side.
					this.targetIndex = GameUtil.randomRange(0, this.enemyUnits.length - 1);

					while (this.enemyUnits[this.targetIndex].hp <= 0) {
						this.targetIndex = GameUtil.randomRange(0, this.enemyUnits.length - 1);
					}

					this.currentUnit.playSkill();
					if (this.currentUnit.state == 1) {
						this.currentUnit.mp -= this.selectedSkill.costs[1];
					}

					this.state = 13;
					return;
				case 3:
					this.currentUnit.playSkill();
					if (this.currentUnit.state == 1) {
						this.currentUnit.mp -= this.selectedSkill.costs[1];
					}

					this.state = 13;
					return;
				case 4:
					this.targetIndex = GameUtil.randomRange(0, this.playerUnits.length - 1);

					while (this.playerUnits[this.targetIndex].hp <= 0) {
						this.targetIndex = GameUtil.randomRange(0, this.playerUnits.length - 1);
					}

					this.currentUnit.playSkill();
					if (this.currentUnit.state == 1) {
						this.currentUnit.mp -= this.selectedSkill.costs[1];
					}

					this.state = 13;
					return;
				case 5:
					this.currentUnit.playSkill();
					if (this.currentUnit.state == 1) {
						this.currentUnit.mp -= this.selectedSkill.costs[1];
					}

					this.state = 13;
					break;
				default:
					break;
			}
		}

	}

	/**
	 * Moves targetIndex over living heroes with wrap: 4112 steps down and 8256 steps up. Example
	 * with three heroes, index 0 and hero 2 fallen: a down step wraps to 2, finds it fallen and
	 * settles on 1.
	 */
	private void cycleTarget() {
		if (Input.releaseKey(4112)) {
			--this.targetIndex;
			if (this.targetIndex < 0) {
				this.targetIndex = this.playerUnits.length - 1;
			}

			while (this.playerUnits[this.targetIndex].hp <= 0) {
				--this.targetIndex;
				if (this.targetIndex < 0) {
					this.targetIndex = this.playerUnits.length - 1;
				}
			}
		}

		if (Input.releaseKey(8256)) {
			++this.targetIndex;
			if (this.targetIndex > this.playerUnits.length - 1) {
				this.targetIndex = 0;
			}

			while (this.playerUnits[this.targetIndex].hp <= 0) {
				++this.targetIndex;
				if (this.targetIndex > this.playerUnits.length - 1) {
					this.targetIndex = 0;
				}
			}
		}

	}

	/**
	 * Checks only the side opposite the unit that just acted. Living units there return to idle
	 * and the battle moves to state 0, the next turn. Units at hp 0 are marked fallen so they draw
	 * their die sprite. If none are alive, state 12 ends the battle.
	 */
	private void endAction() {
		boolean allDefeated = true;

		if (this.currentUnit.side == 0) {
			for (int index = 0; index < this.enemyUnits.length; ++index) {
				if (this.enemyUnits[index].hp > 0) {
					this.enemyUnits[index].playIdle();
					this.state = 0;
					allDefeated = false;
				} else {
					this.enemyUnits[index].fallen = true;
				}
			}

			if (!allDefeated) {
				return;
			}

			this.state = 12;
			// battleOutcome 0 marks that all enemies are down. checkBattleEnd then runs the reward
			// phases.
			SaveData.battleOutcome = 0;
			return;
		}

		for (int index = 0; index < this.playerUnits.length; ++index) {
			if (this.playerUnits[index].hp > 0) {
				this.playerUnits[index].playIdle();
				this.state = 0;
				allDefeated = false;
			} else {
				this.playerUnits[index].fallen = true;
				this.playerUnits[index].hp = 0;
			}
		}

		if (!allDefeated) {
			return;
		}

		this.state = 12;
		// battleOutcome 1 marks that all player units are down.
		SaveData.battleOutcome = 1;
	}

	/**
	 * A normal attack reads hit points from the acting unit's own sprite, not from an effect
	 * sprite. It ends once that sprite has finished at least once, the target's numbers are gone
	 * and the shake is done.
	 */
	private void updateAttack() {
		if (this.currentUnit.sprite.finished) {
			this.currentUnit.playIdle();
			this.currentUnit.sprite.active = true;
		}

		int count = this.currentUnit.sprite.renderer.countSpecial();

		for (int index = 0; index < count; ++index) {
			int[] collision;
			// A third value above 10 deals damage with scale value - 10 to the unit at targetIndex
			// on the opposite side.
			if ((collision = this.currentUnit.sprite.renderer.getSpecialPoint(index))[2] - 10 > 0) {
				System.out.println(new StringBuffer().append("collision").append(collision[0]).append(",").append(collision[1])
						.append(",").append(collision[2]).append(",").append(collision[3]).toString());
				if (this.currentUnit.side == 0) {
					this.applyAttackDamage(collision[2] - 10, this.enemyUnits[this.targetIndex]);
				} else {
					this.applyAttackDamage(collision[2] - 10, this.playerUnits[this.targetIndex]);
				}
			}

			if (collision[3] - 10 > 0) {
				this.pendingHit = collision[3] - 10;
				this.counter = 0;
			}
		}

		System.out.println(new StringBuffer().append("target").append(this.targetIndex).toString());
		if (this.currentUnit.side == 0) {
			this.advanceDamageNumbers(this.enemyUnits[this.targetIndex]);
		} else {
			this.advanceDamageNumbers(this.playerUnits[this.targetIndex]);
		}

		this.updateShake();
		if (this.currentUnit.sprite.active
				&& (this.currentUnit.side == 0 ? !hasDamageNumbers(this.enemyUnits[this.targetIndex]) : !hasDamageNumbers(this.playerUnits[this.targetIndex]))
				&& this.pendingHit == 0) {
			this.state = 11;
			this.currentUnit.sprite.active = false;
		}
	}

	/**
	 * The offset moves one pixel per frame and reverses every sixth frame. Starting from 0 going
	 * up, it runs to 5, back down to -1 and up again, so the cursor swings between -1 and 5.
	 */
	private void tickBob() {
		++this.bobCounter;
		if (this.bobCounter >= 6) {
			this.bobDirection = -this.bobDirection;
			this.bobCounter = 0;
		}

		this.bobOffset += this.bobDirection;
	}

	// Screen shake: alternates the vertical offset and lets it decay
	private void updateShake() {
		// Example with pendingHit 3: scrollY runs 3, -3, 2, -2, 1, -1, and on the next frame
		// pendingHit is 0, so scrollY is reset to 0. Each pair of frames flips the sign twice and
		// lowers the size by one.
		if (this.pendingHit != 0) {
			SaveData.scrollY = this.pendingHit;
			++this.counter;
			if (this.counter == 1) {
				this.pendingHit = -this.pendingHit;
			}

			if (this.counter == 2) {
				this.pendingHit = -this.pendingHit;
				this.counter = 0;
				--this.pendingHit;
				return;
			}
		} else {
			SaveData.scrollY = 0;
		}

	}

	/**
	 * Same rise-and-drop rule as advanceHealNumbers, applied to damage numbers.
	 */
	private void advanceDamageNumbers(Fighter unit) {
		for (int index = 0; index < unit.damageNumbers.size; ++index) {
			int[] number = (int[]) unit.damageNumbers.get(index);
			number[0] += this.moveStepX;
			if (number[0] > this.offsetX) {
				unit.damageNumbers.remove(index);
				--index;
			}
		}

	}

	/**
	 * Combo numbers use the Y step and limit. With the constructor values they last as long as
	 * damage numbers.
	 */
	private void advanceComboNumbers(Fighter unit) {
		for (int index = 0; index < unit.comboNumbers.size; ++index) {
			int[] number = (int[]) unit.comboNumbers.get(index);
			number[0] += this.moveStepY;
			if (number[0] > this.offsetY) {
				unit.comboNumbers.remove(index);
				--index;
			}
		}

	}

	private static boolean hasDamageNumbers(Fighter unit) {
		if (unit.damageNumbers.size <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * True when any unit of the array still has a damage number; the group states wait on this
	 * before ending.
	 */
	private static boolean anyDamageNumbers(Fighter[] units) {
		for (int index = 0; index < units.length; ++index) {
			if (units[index].damageNumbers.size > 0) {
				return true;
			}
		}

		return false;
	}

	private void applyAttackDamage(int scale, Fighter target) {
		int[] number = new int[2];
		target.playHurt();
		// Damage is (attack - defence) * scale / 10, floored at 0. Attack 50, defence 20 and
		// collision[2] = 25 (scale 15) give 30 * 15 / 10 = 45.
		if (this.currentUnit.attack - target.defence < 0) {
			target.lastDamage = 0;
		} else {
			target.lastDamage = (this.currentUnit.attack - target.defence) * scale / 10;
		}

		number[1] = target.lastDamage;
		target.hp -= number[1];
		// hp is clamped at 0, and every "alive" check in this class tests > 0.
		if (target.hp <= 0) {
			target.hp = 0;
		}

		target.damageNumbers.add(number);
	}

	/**
	 * A hero chooses the target with the arrow keys. The confirm release starts the attack
	 * animation and state 6, and key 65536 reopens the command pad. An enemy picks a random living
	 * hero and moves its sprite to originX at that hero's height before attacking.
	 */
	private void updateAttackTarget() {
		if (this.currentUnit.side == 0) {
			this.cycleEnemyTarget();
			if (Input.releaseKey(49184)) {
				this.currentUnit.playAttack();
				this.state = 6;
			}

			if (Input.releaseKey(65536)) {
				this.overlay.selectBoth();
				this.state = 20;
				this.commandPadVisible = true;
			}
		}

		if (this.currentUnit.side == 1) {
			this.targetIndex = GameUtil.randomRange(0, this.playerUnits.length - 1);

			while (this.playerUnits[this.targetIndex].hp <= 0) {
				this.targetIndex = GameUtil.randomRange(0, this.playerUnits.length - 1);
			}

			this.currentUnit.sprite.setPosition(originX, this.playerUnits[this.targetIndex].posY);
			this.state = 6;
		}

	}

	/**
	 * Enemy counterpart of cycleTarget, with the same keys and wrap.
	 */
	private void cycleEnemyTarget() {
		if (Input.releaseKey(4112)) {
			--this.targetIndex;
			if (this.targetIndex < 0) {
				this.targetIndex = this.enemyUnits.length - 1;
			}

			while (this.enemyUnits[this.targetIndex].hp <= 0) {
				--this.targetIndex;
				if (this.targetIndex < 0) {
					this.targetIndex = this.enemyUnits.length - 1;
				}
			}
		}

		if (Input.releaseKey(8256)) {
			++this.targetIndex;
			if (this.targetIndex > this.enemyUnits.length - 1) {
				this.targetIndex = 0;
			}

			while (this.enemyUnits[this.targetIndex].hp <= 0) {
				++this.targetIndex;
				if (this.targetIndex > this.enemyUnits.length - 1) {
					this.targetIndex = 0;
				}
			}
		}

	}

	/**
	 * 1028 moves up and 2304 down. On confirm, the selected definition is read from menuItems, and
	 * a null entry returns to state 1. For single-target items, targetIndex starts on the
	 * highest-index living unit, and setState(15) then checks it.
	 */
	private void updateItemMenu() {
		this.showMenu = true;
		if (Input.releaseKey(1028)) {
			this.menu.moveUp();
		} else if (Input.releaseKey(2304)) {
			this.menu.moveDown();
		}

		if (Input.releaseKey(49184)) {
			int selected = this.menu.selected;
			this.selectedItem = this.menuItems[selected];
			if (this.selectedItem != null) {
				this.currentUnit.playIdle();
				if ((this.selectedItem.category & 240) == 16 || (this.selectedItem.category & 240) == 32) {
					switch (this.selectedItem.category & 15) {
						case 2:
							for (int index = 0; index < this.playerUnits.length; ++index) {
								if (this.playerUnits[index].hp > 0) {
									this.targetIndex = index;
								}
							}
							break;
						case 4:
							for (int index = 0; index < this.enemyUnits.length; ++index) {
								if (this.enemyUnits[index].hp > 0) {
									this.targetIndex = index;
								}
							}
							break;
						default:
							break;
					}
				}

				this.setState(15);
				return;
			}

			this.state = 1;
		} else if (Input.releaseKey(65536)) {
			this.showMenu = false;
			this.overlay.selectBoth();
			this.state = 20;
			this.commandPadVisible = true;
		}

	}

	private void updateSkillMenu() {
		if (this.currentUnit.side == 0) {
			this.showMenu = true;
			if (Input.releaseKey(1028)) {
				this.menu.moveUp();
			} else if (Input.releaseKey(2304)) {
				this.menu.moveDown();
			}

			if (Input.releaseKey(49184)) {
				int selected = this.menu.selected;
				// With an empty skill list, the confirm key does nothing.
				if (this.itemIndices.size() > 0) {
					this.selectedSkill = GameData.skillDefs[((Integer) this.itemIndices.elementAt(selected)).intValue()];
					// An effectSheetId of -1 means the skill plays no effect sprite.
					if (this.selectedSkill.effectSheetId == -1) {
						this.effectSprite = null;
					} else {
						this.effectSprite = battleSetup.effectSprites[this.selectedSkill.effectSlot];
						// The shared effect is rewound before each use. Its flip is 0 for the
						// player side and 1 (mirrored) for enemies.
						this.effectSprite.forceFrame(0);
						this.effectSprite.renderer.loopStart = -1;
						this.effectSprite.flip = 0;
					}

					// Casting needs costs[1] <= mp. Otherwise state 18 is shown until a key
					// or the timeout.
					if (this.selectedSkill.costs[1] <= this.currentUnit.mp) {
						if ((this.selectedSkill.category & 240) == 16 || (this.selectedSkill.category & 240) == 32) {
							switch (this.selectedSkill.category & 15) {
								// Single-target skills start on the highest-index living unit of
								// the side they act on.
								case 2:
									for (int index = 0; index < this.playerUnits.length; ++index) {
										if (this.playerUnits[index].hp > 0) {
											this.targetIndex = index;
										}
									}
									break;
								case 4:
									for (int index = 0; index < this.enemyUnits.length; ++index) {
										if (this.enemyUnits[index].hp > 0) {
											this.targetIndex = index;
										}
									}
									break;
								default:
									break;
							}
						}

						this.setState(8);
					} else {
						this.setState(18);
					}
				}
			} else if (Input.releaseKey(65536)) {
				this.showMenu = false;
				this.overlay.selectBoth();
				this.state = 20;
				this.commandPadVisible = true;
			}
		}

		// An enemy picks a random skill from its definition and goes straight to target choice.
		// Its effect is mirrored with flip 1.
		if (this.currentUnit.side == 1) {
			int skillId = GameData.enemyDefs[this.currentUnit.unitId].skillIds[GameUtil.randomRange(0, GameData.enemyDefs[this.currentUnit.unitId].skillIds.length - 1)];
			this.selectedSkill = GameData.skillDefs[skillId];
			this.effectSprite = battleSetup.effectSprites[this.selectedSkill.effectSlot];
			this.effectSprite.forceFrame(0);
			this.effectSprite.renderer.loopStart = -1;
			this.effectSprite.flip = 1;
			this.state = 8;
		}

	}

	/**
	 * Moves the current unit's sprite to originX at the first hero's height. A hero opens the
	 * command pad on the confirm release, and an enemy chooses between attack and skill here.
	 */
	private void updateChooseAction() {
		this.showMenu = false;
		this.currentUnit.sprite.setPosition(originX, this.playerUnits[0].posY);
		System.out.println(-this.formationDy[0]);
		if (this.currentUnit.side == 0 && Input.releaseKey(49184)) {
			this.commandPadVisible = true;
			this.overlay.selectSecond();
			this.state = 20;
		}

		if (this.currentUnit.side == 1) {
			// An enemy in state 1 always uses a skill if it has any. Others use one only on a
			// non-zero roll, and only with mp left.
			if (this.currentUnit.state == 1) {
				if (GameData.enemyDefs[this.currentUnit.unitId].skillIds.length > 0) {
					this.currentUnit.playSkill();
					this.state = 3;
					return;
				}

				this.currentUnit.playAttack();
				this.state = 2;
				return;
			}

			// Example: a roll of 1 with two skills and 5 mp uses a skill; a roll of 0, or mp of 0,
			// falls back to an attack.
			if (GameUtil.randomRange(0, 1) != 0 && GameData.enemyDefs[this.currentUnit.unitId].skillIds.length > 0 && this.currentUnit.mp > 0) {
				this.currentUnit.playSkill();
				this.state = 3;
				return;
			}

			this.currentUnit.playAttack();
			this.state = 2;
		}

	}

	/**
	 * 8256 moves the cursor right and 4112 left, both wrapping over 0 to 3, and each press ends
	 * the frame's handling. The confirm release runs the command and then sets the cursor back to
	 * 0.
	 */
	private void updateCommandSelect() {
		if (Input.releaseKey(8256)) {
			if (this.commandCursor < 3) {
				++this.commandCursor;
				return;
			}

			this.commandCursor = 0;
			return;
		}

		if (Input.releaseKey(4112)) {
			if (this.commandCursor > 0) {
				--this.commandCursor;
				return;
			}

			this.commandCursor = 3;
			return;
		}

		if (Input.releaseKey(49184)) {
			switch (this.commandCursor) {
				case 0:
					this.overlay.selectBoth();
					this.commandPadVisible = false;
					// With several living enemies, the player picks a target in state 2, starting
					// on the highest-index living one. With only one, the attack starts on it at
					// once.
					if (countAlive(this.enemyUnits) > 1) {
						for (int index = 0; index < this.enemyUnits.length; ++index) {
							if (this.enemyUnits[index].hp > 0) {
								this.targetIndex = index;
							}
						}

						this.setState(2);
						break;
					}

					for (int index = 0; index < this.enemyUnits.length; ++index) {
						if (this.enemyUnits[index].hp > 0) {
							this.targetIndex = index;
						}
					}

					this.currentUnit.playAttack();
					this.state = 6;
					break;
				case 1:
					this.overlay.selectBoth();
					this.loadMenu();
					this.commandPadVisible = false;
					this.state = 3;
					break;
				case 2:
					this.overlay.selectBoth();
					this.loadItemMenu();
					this.commandPadVisible = false;
					this.state = 4;
					break;
				case 3:
					this.overlay.selectBoth();
					this.commandPadVisible = false;
					// With canEscape set, a roll above 50 in the range 1 to 100 escapes: hero hp
					// and mp are written back, and state 19 runs the message box and leaves.
					// Otherwise a message box runs in state 16 and the turn ends.
					if (this.canEscape) {
						if (GameUtil.randomRange(1, 100) > 50) {
							for (int index = 0; index < this.playerUnits.length; ++index) {
								this.applyStatus(index);
							}

							this.messageBox = new MessageBox("\u9003\u8dd1\u6210\u529f!", 100, 25);
							this.currentUnit.playIdle();
							this.state = 19;
							break;
						}

						this.messageBox = new MessageBox("\u9003\u8dd1\u5931\u8d25!", 100, 25);
						this.currentUnit.playIdle();
						this.state = 16;
						break;
					}

					this.messageBox = new MessageBox("\u9003\u8dd1\u5931\u8d25!", 100, 25);
					this.currentUnit.playIdle();
					this.state = 16;
					break;
				default:
					break;
			}

			this.commandCursor = 0;
		}

	}

	/**
	 * Counts units with hp above 0, the same alive test used across the class.
	 */
	private static int countAlive(Fighter[] units) {
		int alive = 0;

		for (int index = 0; index < units.length; ++index) {
			if (units[index].hp > 0) {
				++alive;
			}
		}

		return alive;
	}

	/**
	 * Sets the state and, for target states, moves targetIndex down with wrap until it names a
	 * living unit. State 2 checks enemies; 8 and 15 check the side given by the skill or item
	 * category. Example with three enemies, index 1 fallen and 0 alive: the index steps from 1 to
	 * 0. The loops need at least one living unit on that side.
	 */
	private void setState(int state) {
		this.state = state;
		switch (this.state) {
			case 2:
				while (this.enemyUnits[this.targetIndex].hp <= 0) {
					--this.targetIndex;
					if (this.targetIndex < 0) {
						this.targetIndex = this.enemyUnits.length - 1;
					}
				}
				break;
			case 8:
				if ((this.selectedSkill.category & 240) != 16 && (this.selectedSkill.category & 240) != 32) {
					break;
				}

				switch (this.selectedSkill.category & 15) {
					case 2:
						while (this.playerUnits[this.targetIndex].hp <= 0) {
							--this.targetIndex;
							if (this.targetIndex < 0) {
								this.targetIndex = this.playerUnits.length - 1;
							}
						}
						break;
					case 4:
						while (this.enemyUnits[this.targetIndex].hp <= 0) {
							--this.targetIndex;
							if (this.targetIndex < 0) {
								this.targetIndex = this.enemyUnits.length - 1;
							}
						}
						break;
					default:
						break;
				}
				return;
			case 15:
				if ((this.selectedItem.category & 240) != 16 && (this.selectedItem.category & 240) != 32) {
					break;
				}

				switch (this.selectedItem.category & 15) {
					case 2:
						while (this.playerUnits[this.targetIndex].hp <= 0) {
							--this.targetIndex;
							if (this.targetIndex < 0) {
								this.targetIndex = this.playerUnits.length - 1;
							}
						}
						return;
					case 4:
						while (this.enemyUnits[this.targetIndex].hp <= 0) {
							--this.targetIndex;
							if (this.targetIndex < 0) {
								this.targetIndex = this.enemyUnits.length - 1;
							}
						}
						return;
					default:
						return;
				}
			default:
				break;
		}

	}

	/**
	 * Recomputes the queue from the current elapsed values, gives the turn to slot 0, then moves
	 * to state 1 for the action choice.
	 */
	private void startTurn() {
		this.computeTurnOrder(this.turnOrder, this.turnIsPlayer);
		if (this.turnIsPlayer[0]) {
			this.currentUnit = this.playerUnits[this.turnOrder[0]];
			this.currentUnit.tick();
		} else {
			this.currentUnit = this.enemyUnits[this.turnOrder[0]];
			this.currentUnit.tick();
		}

		if (this.currentUnit.side == 0) {
			Input.clearKeys();
		}

		this.state = 1;
	}

	/**
	 * Draws into a fixed 176 by 208 area. The background is anchored at originX, originY by its
	 * bottom centre (anchor 33) and follows the shake through SaveData.scrollY. renderBoard draws
	 * the units, overlay and menu, then the state adds its own layer.
	 */
	public final void render(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		graphics.setFont(Fonts.font);
		graphics.drawImage(this.backgroundImage, SaveData.scrollX + originX, SaveData.scrollY + originY, 33);
		this.renderBoard(graphics);
		graphics.setClip(0, 0, 176, 208);
		switch (this.state) {
			case 0:
				return;
			case 2:
				this.renderCurrentTarget(graphics);
				return;
			case 6:
				this.renderCommandAction(graphics);
				return;
			case 8:
				this.renderTargetIcon(graphics);
				return;
			case 9:
				this.renderAttackFx(graphics);
				return;
			case 13:
				this.renderAttackFx(graphics);
				this.renderTargetSkill(graphics);
				return;
			case 14:
				this.renderTargets(graphics);
				return;
			case 15:
				this.renderTargetHighlight(graphics);
				return;
			case 16:
				this.renderEscapeMessage(graphics);
				return;
			case 17:
				this.renderRewards(graphics);
				return;
			case 18:
				this.renderNoPower(graphics);
				return;
			case 19:
				this.renderMessage(graphics);
				break;
			default:
				break;
		}

	}

	private void renderMessage(Graphics graphics) {
		this.messageBox.draw(graphics);
	}

	/**
	 * Notice for state 18, drawn in a panel near the screen centre.
	 */
	private void renderNoPower(Graphics graphics) {
		BorderPainter.drawPanel(graphics, 38, 89, 100, 30);
		graphics.setColor(2236962);
		graphics.drawString("法力不足！", 88, 94, 17);
	}

	/**
	 * The shift binds after the addition, so bottom is (208 + popup height) / 2. A 100-pixel popup
	 * gives 154, and with the bottom-centre anchor the popup sits centred on the 208-pixel screen.
	 */
	private void renderRewards(Graphics graphics) {
		int bottom = 208 + this.popupImg.getHeight() >> 1;
		switch (this.phase) {
			case 0:
				graphics.drawImage(this.popupImg, 88, bottom, 33);
				if (this.unitIndex < this.playerUnits.length) {
					graphics.drawImage(this.unitIcons[this.playerUnits[this.unitIndex].unitId][1], 88, bottom - this.popupImg.getHeight() + 20, 17);
				}

				switch (this.subState) {
					case 0:
						this.renderExpGain(graphics, bottom);
						return;
					case 1:
						this.renderLearnedSkill(graphics, bottom);
						break;
					default:
						break;
				}
				return;
			case 1:
				this.renderGoldGain(graphics, bottom);
				return;
			case 2:
				this.renderItemGain(graphics, bottom);
				return;
			case 3:
				this.renderBonusItemGain(graphics, bottom);
				return;
			case 4:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 208);
				break;
			default:
				break;
		}

	}

	/**
	 * messageImg is used as five stacked rows. The clip shows one row, and the draw is shifted up
	 * by k fifths to bring row k into it. Here row 2 goes above the experience number and row 3
	 * above the new level. Example: a 100-pixel image has 20-pixel rows, so row 2 is drawn 40
	 * pixels above the clip.
	 */
	private void renderExpGain(Graphics graphics, int bottom) {
		if (this.textShown) {
			graphics.setClip(176 - this.messageImg.getWidth() >> 1, bottom - this.popupImg.getHeight() + 20 + this.unitIcons[this.unitIndex][1].getHeight(), this.messageImg.getWidth(),
					this.messageImg.getHeight() / 5);
			graphics.drawImage(this.messageImg, 176 - this.messageImg.getWidth() >> 1,
					bottom - this.popupImg.getHeight() + 20 + this.unitIcons[this.unitIndex][1].getHeight() - 2 * this.messageImg.getHeight() / 5, 20);
			GameUtil.drawImageNumber(graphics, this.numbersImg2, this.expGained, 88, bottom - this.popupImg.getHeight() + 20 + this.unitIcons[this.unitIndex][1].getHeight() + this.messageImg.getHeight() / 5 + 2, 17, 0);
			if (this.levelUpFlags[this.unitIndex]) {
				graphics.setClip(176 - this.messageImg.getWidth() >> 1, bottom - this.popupImg.getHeight() + 93, this.messageImg.getWidth(), this.messageImg.getHeight() / 5);
				graphics.drawImage(this.messageImg, 176 - this.messageImg.getWidth() >> 1, bottom - this.popupImg.getHeight() + 93 - 3 * this.messageImg.getHeight() / 5, 20);
				GameUtil.drawImageNumber(graphics, this.numbersImg2, SaveData.units[this.playerUnits[this.unitIndex].unitId].level, 88, bottom - this.popupImg.getHeight() + 93 + this.messageImg.getHeight() / 5 + 2, 17, 0);
			}
		}

	}

	/**
	 * Same row scheme using row 4, followed by the skill name in statusText.
	 */
	private void renderLearnedSkill(Graphics graphics, int bottom) {
		if (this.textShown) {
			graphics.setClip(176 - this.messageImg.getWidth() >> 1, bottom - this.popupImg.getHeight() + 20 + this.unitIcons[this.unitIndex][1].getHeight(), this.messageImg.getWidth(),
					this.messageImg.getHeight() / 5);
			graphics.drawImage(this.messageImg, 176 - this.messageImg.getWidth() >> 1,
					bottom - this.popupImg.getHeight() + 20 + this.unitIcons[this.unitIndex][1].getHeight() - 4 * this.messageImg.getHeight() / 5, 20);
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(8599602);
			graphics.drawString(this.statusText, 88, bottom - this.popupImg.getHeight() + 20 + this.unitIcons[this.unitIndex][1].getHeight() + this.messageImg.getHeight() / 5 + 2, 17);
		}

	}

	/**
	 * Gold uses row 0 of messageImg above the goldGained number.
	 */
	private void renderGoldGain(Graphics graphics, int bottom) {
		if (this.textShown) {
			graphics.drawImage(this.popupImg, 88, bottom, 33);
			graphics.setClip(176 - this.messageImg.getWidth() >> 1, bottom - this.popupImg.getHeight() + 35, this.messageImg.getWidth(), this.messageImg.getHeight() / 5);
			graphics.drawImage(this.messageImg, 176 - this.messageImg.getWidth() >> 1, bottom - this.popupImg.getHeight() + 35, 20);
			GameUtil.drawImageNumber(graphics, this.numbersImg2, this.goldGained, 88, bottom - this.popupImg.getHeight() + 20 + this.unitIcons[this.unitIndex][1].getHeight() + this.messageImg.getHeight() / 5 + 2, 17, 0);
		}

	}

	/**
	 * Uses row 1 of messageImg above the item text in statusText.
	 */
	private void renderItemGain(Graphics graphics, int bottom) {
		if (this.textShown) {
			graphics.drawImage(this.popupImg, 88, bottom, 33);
			graphics.setClip(176 - this.messageImg.getWidth() >> 1, bottom - this.popupImg.getHeight() + 35, this.messageImg.getWidth(), this.messageImg.getHeight() / 5);
			graphics.drawImage(this.messageImg, 176 - this.messageImg.getWidth() >> 1, bottom - this.popupImg.getHeight() + 35 - this.messageImg.getHeight() / 5, 20);
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(8599602);
			graphics.drawString(this.statusText, 88, bottom - this.popupImg.getHeight() + 20 + this.unitIcons[this.unitIndex][1].getHeight() + this.messageImg.getHeight() / 5 + 2, 17);
		}

	}

	/**
	 * Same layout as renderItemGain, for equipment.
	 */
	private void renderBonusItemGain(Graphics graphics, int bottom) {
		if (this.textShown) {
			graphics.drawImage(this.popupImg, 88, bottom, 33);
			graphics.setClip(176 - this.messageImg.getWidth() >> 1, bottom - this.popupImg.getHeight() + 35, this.messageImg.getWidth(), this.messageImg.getHeight() / 5);
			graphics.drawImage(this.messageImg, 176 - this.messageImg.getWidth() >> 1, bottom - this.popupImg.getHeight() + 35 - this.messageImg.getHeight() / 5, 20);
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(8599602);
			graphics.drawString(this.statusText, 88, bottom - this.popupImg.getHeight() + 20 + this.unitIcons[this.unitIndex][1].getHeight() + this.messageImg.getHeight() / 5 + 2, 17);
		}

	}

	private void renderEscapeMessage(Graphics graphics) {
		this.messageBox.draw(graphics);
	}

	/**
	 * Hero icons sit 50 pixels apart from x 38 with a centre anchor. The highlighted icon is drawn
	 * over the hero whose turn it is.
	 */
	private void renderUnitBars(Graphics graphics) {
		int top = 204 - (this.commandBarImg.getHeight() + 5 >> 1);

		for (int index = 0; index < this.playerUnits.length; ++index) {
			graphics.setClip(0, 0, 176, 208);
			graphics.drawImage(this.unitIcons[this.playerUnits[index].unitId][0], index * 50 + 38, top, 3);
			if (this.currentUnit != null && this.currentUnit.side == 0 && this.currentUnit.unitId == this.playerUnits[index].unitId) {
				graphics.drawImage(this.unitIcons[this.playerUnits[index].unitId][1], index * 50 + 38, top, 3);
			}

			this.drawUnitBars(graphics, index, 38);
		}

	}

	/**
	 * Passes the current hp and mp, with their computed maxima, to GameUtil.drawNumberWithIcon at
	 * y 184 and y 192.
	 */
	private void drawUnitBars(Graphics graphics, int index, int left) {
		GameUtil.drawNumberWithIcon(graphics, this.hpDigitsImg, this.gangImage, this.playerUnits[index].hp, SaveData.units[this.playerUnits[index].unitId].computeStats()[0], 20 + index * 51 + left, 184, 24, 0);
		GameUtil.drawNumberWithIcon(graphics, this.mpDigitsImg, this.gangImage, this.playerUnits[index].mp, SaveData.units[this.playerUnits[index].unitId].computeStats()[1], 25 + index * 51 + left, 192, 24, 0);
	}

	/**
	 * Draws the numbers for state 14, choosing targets by the item's low nibble in the same way
	 * updateItemPlaying applies it.
	 */
	private void renderTargets(Graphics graphics) {
		if (this.currentUnit.side == 0 && ((this.selectedItem.category & 240) == 16 || (this.selectedItem.category & 240) == 32)) {
			switch (this.selectedItem.category & 15) {
				case 1:
					this.drawHealNumbers(graphics, this.currentUnit.posX, this.currentUnit.posY, this.currentUnit);
					break;
				case 2:
					this.drawHealNumbers(graphics, this.playerUnits[this.targetIndex].posX, this.playerUnits[this.targetIndex].posY, this.playerUnits[this.targetIndex]);
					break;
				case 3:
					for (int index = 0; index < this.playerUnits.length; ++index) {
						this.drawHealNumbers(graphics, this.playerUnits[index].posX, this.playerUnits[index].posY, this.playerUnits[index]);
					}
					break;
				case 4:
					this.drawDamageNumbers(graphics, this.enemyUnits[this.targetIndex].posX, this.enemyUnits[this.targetIndex].posY, this.enemyUnits[this.targetIndex]);
					this.drawComboNumbers(graphics, this.currentUnit);
					break;
				case 5:
					for (int index = 0; index < this.enemyUnits.length; ++index) {
						this.drawDamageNumbers(graphics, this.enemyUnits[index].posX, this.enemyUnits[index].posY, this.enemyUnits[index]);
					}

					this.drawComboNumbers(graphics, this.currentUnit);
					break;
				default:
					break;
			}
		}

		if (this.currentUnit.side == 1 && ((this.selectedItem.category & 240) == 16 || (this.selectedItem.category & 240) == 32)) {
			switch (this.selectedItem.category & 15) {
				case 1:
					this.drawHealNumbers(graphics, this.currentUnit.posX, this.currentUnit.posY, this.currentUnit);
					return;
				case 2:
					this.drawDamageNumbers(graphics, this.playerUnits[this.targetIndex].posX, this.playerUnits[this.targetIndex].posY, this.playerUnits[this.targetIndex]);
					return;
				case 3:
					for (int index = 0; index < this.playerUnits.length; ++index) {
						this.drawDamageNumbers(graphics, this.playerUnits[index].posX, this.playerUnits[index].posY, this.playerUnits[index]);
					}
					return;
				case 4:
					this.drawHealNumbers(graphics, this.enemyUnits[this.targetIndex].posX, this.enemyUnits[this.targetIndex].posY, this.enemyUnits[this.targetIndex]);
					return;
				case 5:
					for (int index = 0; index < this.enemyUnits.length; ++index) {
						this.drawHealNumbers(graphics, this.enemyUnits[index].posX, this.enemyUnits[index].posY, this.enemyUnits[index]);
					}
					break;
				default:
					break;
			}
		}

	}

	/**
	 * Cursor for item target choice, 47 pixels above the target's position and moved by bobOffset.
	 */
	private void renderTargetHighlight(Graphics graphics) {
		if (this.currentUnit.side == 0 && ((this.selectedItem.category & 240) == 16 || (this.selectedItem.category & 240) == 32)) {
			switch (this.selectedItem.category & 15) {
				case 2:
					if (this.targetIndex < this.playerUnits.length) {
						graphics.drawImage(this.cursorImg, this.playerUnits[this.targetIndex].posX, this.playerUnits[this.targetIndex].posY - 47 + this.bobOffset, 17);
						return;
					}
					break;
				case 4:
					if (this.targetIndex < this.enemyUnits.length) {
						graphics.drawImage(this.cursorImg, this.enemyUnits[this.targetIndex].posX, this.enemyUnits[this.targetIndex].posY - 47 + this.bobOffset, 17);
					}
					break;
				default:
					break;
			}
		}

	}

	/**
	 * Numbers for a normal attack: damage on the target, plus combo numbers when a hero acts.
	 */
	private void renderCommandAction(Graphics graphics) {
		if (this.currentUnit.side == 0) {
			this.drawDamageNumbers(graphics, this.enemyUnits[this.targetIndex].posX, this.enemyUnits[this.targetIndex].posY, this.enemyUnits[this.targetIndex]);
			this.drawComboNumbers(graphics, this.currentUnit);
		}

		if (this.currentUnit.side == 1) {
			this.drawDamageNumbers(graphics, this.playerUnits[this.targetIndex].posX, this.playerUnits[this.targetIndex].posY, this.playerUnits[this.targetIndex]);
		}

	}

	/**
	 * Numbers for a playing skill, with the same side mapping as updateSkillPlaying.
	 */
	private void renderTargetSkill(Graphics graphics) {
		if (this.currentUnit.side == 0 && ((this.selectedSkill.category & 240) == 16 || (this.selectedSkill.category & 240) == 32)) {
			switch (this.selectedSkill.category & 15) {
				case 1:
					this.drawHealNumbers(graphics, this.currentUnit.posX, this.currentUnit.posY, this.currentUnit);
					break;
				case 2:
					this.drawHealNumbers(graphics, this.playerUnits[this.targetIndex].posX, this.playerUnits[this.targetIndex].posY, this.playerUnits[this.targetIndex]);
					break;
				case 3:
					for (int index = 0; index < this.playerUnits.length; ++index) {
						this.drawHealNumbers(graphics, this.playerUnits[index].posX, this.playerUnits[index].posY, this.playerUnits[index]);
					}
					break;
				case 4:
					this.drawDamageNumbers(graphics, this.enemyUnits[this.targetIndex].posX, this.enemyUnits[this.targetIndex].posY, this.enemyUnits[this.targetIndex]);
					this.drawComboNumbers(graphics, this.currentUnit);
					break;
				case 5:
					for (int index = 0; index < this.enemyUnits.length; ++index) {
						this.drawDamageNumbers(graphics, this.enemyUnits[index].posX, this.enemyUnits[index].posY, this.enemyUnits[index]);
					}

					this.drawComboNumbers(graphics, this.currentUnit);
					break;
				default:
					break;
			}
		}

		if (this.currentUnit.side == 1 && ((this.selectedSkill.category & 240) == 16 || (this.selectedSkill.category & 240) == 32)) {
			switch (this.selectedSkill.category & 15) {
				case 1:
					this.drawHealNumbers(graphics, this.currentUnit.posX, this.currentUnit.posY, this.currentUnit);
					return;
				case 2:
					this.drawHealNumbers(graphics, this.enemyUnits[this.targetIndex].posX, this.enemyUnits[this.targetIndex].posY, this.enemyUnits[this.targetIndex]);
					return;
				case 3:
					for (int index = 0; index < this.enemyUnits.length; ++index) {
						this.drawHealNumbers(graphics, this.enemyUnits[index].posX, this.enemyUnits[index].posY, this.enemyUnits[index]);
					}
					return;
				case 4:
					this.drawDamageNumbers(graphics, this.playerUnits[this.targetIndex].posX, this.playerUnits[this.targetIndex].posY, this.playerUnits[this.targetIndex]);
					return;
				case 5:
					for (int index = 0; index < this.playerUnits.length; ++index) {
						this.drawDamageNumbers(graphics, this.playerUnits[index].posX, this.playerUnits[index].posY, this.playerUnits[index]);
					}
					break;
				default:
					break;
			}
		}

	}

	/**
	 * Places the effect on the user or the single target. For group skills it goes at the average
	 * x of the whole side, fallen units included, at the user's height. Example: x values 100, 120
	 * and 140 give 120.
	 */
	private void renderAttackFx(Graphics graphics) {
		if (this.effectSprite == null) {
			return;
		}

		if (this.currentUnit.side == 0 && ((this.selectedSkill.category & 240) == 16 || (this.selectedSkill.category & 240) == 32)) {
			switch (this.selectedSkill.category & 15) {
				case 1:
					this.effectSprite.setPosition(this.currentUnit.posX, this.currentUnit.posY);
					this.effectSprite.paint(graphics);
					break;
				case 2:
					this.effectSprite.setPosition(this.playerUnits[this.targetIndex].posX, this.playerUnits[this.targetIndex].posY);
					this.effectSprite.paint(graphics);
					break;
				case 3: {
					int sumX = 0;

					for (int index = 0; index < this.playerUnits.length; ++index) {
						sumX += this.playerUnits[index].posX;
					}

					this.effectSprite.setPosition(sumX / this.playerUnits.length, this.currentUnit.posY);
					this.effectSprite.paint(graphics);
					break;
				}
				case 4:
					this.effectSprite.setPosition(this.enemyUnits[this.targetIndex].posX, this.enemyUnits[this.targetIndex].posY);
					this.effectSprite.paint(graphics);
					break;
				case 5: {
					int sumX = 0;

					for (int index = 0; index < this.enemyUnits.length; ++index) {
						sumX += this.enemyUnits[index].posX;
					}

					this.effectSprite.setPosition(sumX / this.enemyUnits.length, this.currentUnit.posY);
					this.effectSprite.paint(graphics);
					break;
				}
				default:
					break;
			}
		}

		if (this.currentUnit.side == 1 && ((this.selectedSkill.category & 240) == 16 || (this.selectedSkill.category & 240) == 32)) {
			switch (this.selectedSkill.category & 15) {
				case 1:
					this.effectSprite.setPosition(this.currentUnit.posX, this.currentUnit.posY);
					this.effectSprite.paint(graphics);
					return;
				case 2:
					this.effectSprite.setPosition(this.enemyUnits[this.targetIndex].posX, this.enemyUnits[this.targetIndex].posY);
					this.effectSprite.paint(graphics);
					return;
				case 3: {
					int sumX = 0;

					for (int index = 0; index < this.enemyUnits.length; ++index) {
						sumX += this.enemyUnits[index].posX;
					}

					this.effectSprite.setPosition(sumX / this.enemyUnits.length, this.currentUnit.posY);
					this.effectSprite.paint(graphics);
					return;
				}
				case 4:
					this.effectSprite.setPosition(this.playerUnits[this.targetIndex].posX, this.playerUnits[this.targetIndex].posY);
					this.effectSprite.paint(graphics);
					return;
				case 5: {
					int sumX = 0;

					for (int index = 0; index < this.playerUnits.length; ++index) {
						sumX += this.playerUnits[index].posX;
					}

					this.effectSprite.setPosition(sumX / this.playerUnits.length, this.currentUnit.posY);
					this.effectSprite.paint(graphics);
					break;
				}
				default:
					break;
			}
		}

	}

	/**
	 * Each number is drawn with the num02 digits at its unit, 30 pixels up plus its rise.
	 */
	private void drawDamageNumbers(Graphics graphics, int x, int y, Fighter unit) {
		for (int index = 0; index < unit.damageNumbers.size; ++index) {
			int[] number = (int[]) unit.damageNumbers.get(index);
			GameUtil.drawImageNumber(graphics, this.numbersImg2, number[1], x, y - number[0] - 30, 3, 0);
		}

	}

	/**
	 * All queued combo numbers draw at the same fixed point, so the latest one lands on top, with
	 * inflationImg drawn beside them.
	 */
	private void drawComboNumbers(Graphics graphics, Fighter unit) {
		for (int index = 0; index < unit.comboNumbers.size; ++index) {
			int[] number = (int[]) unit.comboNumbers.get(index);
			GameUtil.drawImageNumber(graphics, this.criticalImg, number[1], 116, 20, 10, 0);
			graphics.drawImage(this.inflationImg, 116, 20, 6);
		}

	}

	/**
	 * Heal numbers use the num03 digits and are otherwise placed like damage numbers.
	 */
	private void drawHealNumbers(Graphics graphics, int x, int y, Fighter unit) {
		for (int index = 0; index < unit.healNumbers.size; ++index) {
			int[] number = (int[]) unit.healNumbers.get(index);
			GameUtil.drawImageNumber(graphics, this.numberImg1, number[1], x, y - number[0] - 30, 3, 0);
		}

	}

	/**
	 * Cursor for skill target choice, in the same place as the item cursor.
	 */
	private void renderTargetIcon(Graphics graphics) {
		if (this.currentUnit.side == 0 && ((this.selectedSkill.category & 240) == 16 || (this.selectedSkill.category & 240) == 32)) {
			switch (this.selectedSkill.category & 15) {
				case 2:
					if (this.targetIndex < this.playerUnits.length) {
						graphics.drawImage(this.cursorImg, this.playerUnits[this.targetIndex].posX, this.playerUnits[this.targetIndex].posY - 47 + this.bobOffset, 17);
						return;
					}
					break;
				case 4:
					if (this.targetIndex < this.enemyUnits.length) {
						graphics.drawImage(this.cursorImg, this.enemyUnits[this.targetIndex].posX, this.enemyUnits[this.targetIndex].posY - 47 + this.bobOffset, 17);
					}
					break;
				default:
					break;
			}
		}

	}

	/**
	 * Cursor for the attack target, shown only on a hero's turn.
	 */
	private void renderCurrentTarget(Graphics graphics) {
		if (this.currentUnit.side == 0 && this.targetIndex < this.enemyUnits.length) {
			graphics.drawImage(this.cursorImg, this.enemyUnits[this.targetIndex].posX, this.enemyUnits[this.targetIndex].posY - 47 + this.bobOffset, 17);
		}

	}

	/**
	 * The acting side is drawn last so it overlaps the other: enemies then heroes on a hero's turn
	 * or before the first turn, heroes then enemies on an enemy's turn. Fallen units draw their
	 * die sprite instead.
	 */
	private void renderBoard(Graphics graphics) {
		int index;
		Fighter unit;
		if (this.currentUnit == null || this.currentUnit.side == 0) {
			for (index = 0; index < this.enemyUnits.length; ++index) {
				if (!(unit = this.enemyUnits[index]).fallen) {
					unit.sprite.setOffset(0, SaveData.scrollY);
					unit.sprite.paint(graphics);
				} else {
					unit.dieSprite.setOffset(0, SaveData.scrollY);
					unit.dieSprite.paint(graphics);
				}
			}

			for (index = 0; index < this.playerUnits.length; ++index) {
				if (!(unit = this.playerUnits[index]).fallen) {
					unit.sprite.setOffset(0, SaveData.scrollY);
					unit.sprite.paint(graphics);
				} else {
					unit.dieSprite.setOffset(0, SaveData.scrollY);
					unit.dieSprite.paint(graphics);
				}
			}
		} else {
			for (index = 0; index < this.playerUnits.length; ++index) {
				if (!(unit = this.playerUnits[index]).fallen) {
					unit.sprite.setOffset(0, SaveData.scrollY);
					unit.sprite.paint(graphics);
				} else {
					unit.dieSprite.setOffset(0, SaveData.scrollY);
					unit.dieSprite.paint(graphics);
				}
			}

			for (index = 0; index < this.enemyUnits.length; ++index) {
				if (!(unit = this.enemyUnits[index]).fallen) {
					unit.sprite.setOffset(0, SaveData.scrollY);
					unit.sprite.paint(graphics);
				} else {
					unit.dieSprite.setOffset(0, SaveData.scrollY);
					unit.dieSprite.paint(graphics);
				}
			}
		}

		this.overlay.paint(graphics);
		if (this.overlay.pad.finished) {
			if (this.commandPadVisible) {
				// The command sheet holds four frames side by side. Each button clips to a quarter
				// of its width and shifts the sheet left by that many quarters, and the selected
				// button is drawn 3 pixels up and left.
				int top = 208 - (this.commandBarImg.getHeight() + this.commandImg.getHeight() + 0 >> 1);

				for (int command = 0; command < 4; ++command) {
					graphics.setClip(0, 0, 176, 208);
					graphics.drawImage(this.commondbgImg, 25 + command * 36, top, 20);
					if (this.commandCursor == command) {
						graphics.setClip(25 + command * 36 - 3, top - 3, this.commandImg.getWidth() >> 2, this.commandImg.getHeight());
						graphics.drawImage(this.commandImg, 25 + command * 36 - (command * this.commandImg.getWidth() >> 2) - 3, top - 3, 20);
					} else {
						graphics.setClip(25 + command * 36, top, this.commandImg.getWidth() >> 2, this.commandImg.getHeight());
						graphics.drawImage(this.commandImg, 25 + command * 36 - (command * this.commandImg.getWidth() >> 2), top, 20);
					}
				}

				graphics.setClip(0, 0, 176, 208);
			} else {
				this.renderUnitBars(graphics);
				graphics.setClip(0, 0, 176, 208);
			}
		}

		if (this.showMenu) {
			// The menu panel sits directly above the command bar and is 100 pixels tall.
			BorderPainter.drawPanel(graphics, 35, 208 - this.commandBarImg.getHeight() - 100, 106, 100);
			this.menu.paint(graphics, 40, 208 - this.commandBarImg.getHeight() - 100 + 5);
		}

	}

	/**
	 * No events are handled here.
	 */
	public final void notifyEvent(int event) {
	}

	/**
	 * Entry point of battle mode. battleSetup must already be set.
	 */
	public final void load() {
		System.gc();
		this.initBattle();
	}

	// RC4 key schedule
	private void initStringKey(byte[] key) {
		for (int index = 0; index < 256; ++index) {
			this.rc4State[index] = (byte) index;
		}

		int swapIndex = 0;

		for (int index = 0; index < 256; ++index) {
			// rc4State holds signed bytes, but the sum is masked with 255. Signed and unsigned
			// values differ by 256, so the index matches the unsigned key schedule.
			swapIndex = swapIndex + this.rc4State[index] + key[index % key.length] & 255;
			byte swap = this.rc4State[index];
			this.rc4State[index] = this.rc4State[swapIndex];
			this.rc4State[swapIndex] = swap;
		}

		this.rc4I = 0;
		this.rc4J = 0;
	}

	/**
	 * Walks the default-encoding bytes from last to first, computing hash = hash * 147 XOR byte
	 * from a start of 147, with int overflow wrapping. Example: "A" gives 147 * 147 = 21609, then
	 * 21609 XOR 65 = 21544.
	 */
	private static final int hashString(String text) {
		byte[] bytes = text.getBytes();
		int hash = 147;

		try {
			int length = bytes.length;

			while (length > 0) {
				--length;
				hash = hash * 147 ^ bytes[length];
			}

			return hash;
		} catch (Exception e) {
			return hash;
		}
	}

	/**
	 * Returns 0 until the splash has raised activationLevel.
	 */
	public static long timeNow() {
		if (activationLevel >= 1) {
			return System.currentTimeMillis();
		}
		return 0L;
	}

	/**
	 * Returns null before activation. With a class it uses that class's lookup; without one it
	 * makes the path absolute and looks it up from String's class.
	 */
	public static InputStream openResource(Class type, String path) {
		if (activationLevel >= 1) {
			if (type != null) {
				return type.getResourceAsStream(path);
			}

			if (!path.startsWith("/")) {
				path = new StringBuffer().append("/").append(path).toString();
			}

			return "".getClass().getResourceAsStream(path);
		}
		return null;
	}

	/**
	 * Subtracts 1 from each char and XORs the result with the char's position, as the mask counts
	 * up from 0. Example: "bc" becomes 'a' XOR 0 = 'a', then 'b' XOR 1 = 'c', giving "ac".
	 */
	private String decodeString(String text) {
		char[] chars = new char[text.length()];
		text.getChars(0, text.length(), chars, 0);
		int mask = (char) 0;

		for (int index = 0; index < chars.length; ++index) {
			chars[index] = (char) (chars[index] - 1 ^ mask++);
		}

		return new String(chars);
	}

	/**
	 * RC4 output step over length bytes from input to output, so the same call encrypts and
	 * decrypts. The masked sums make the signed bytes act as indices from 0 to 255.
	 */
	private void rc4Crypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) {
		int i = this.rc4I;
		int j = this.rc4J;

		for (int index = 0; index < length; ++index) {
			i = i + 1 & 255;
			j = j + this.rc4State[i] & 255;
			byte swap = this.rc4State[i];
			this.rc4State[i] = this.rc4State[j];
			this.rc4State[j] = swap;
			output[outputOffset + index] = (byte) (input[inputOffset + index] ^ this.rc4State[this.rc4State[i] + this.rc4State[j] & 255]);
		}

		this.rc4I = i;
		this.rc4J = j;
	}

	/**
	 * Sets the SHA-1 starting values, a fresh 64-byte buffer and the 80-word schedule. It must run
	 * before each new hash, because sha1Finish drops both arrays.
	 */
	private final void sha1Init() {
		this.sha1H0 = 1732584193;
		this.sha1H1 = -271733879;
		this.sha1H2 = -1732584194;
		this.sha1H3 = 271733878;
		this.sha1H4 = 0;
		this.byteCount = 0L;
		this.bufferLength = 0;
		this.sha1H4 = -1009589776;
		this.hashBuffer = new byte[64];
		this.hashWords = new int[80];
	}

	/**
	 * Big-endian: the most significant byte goes first.
	 */
	private static void writeInt(byte[] buffer, int offset, int value) {
		buffer[offset] = (byte) (value >>> 24);
		buffer[offset + 1] = (byte) (value >>> 16);
		buffer[offset + 2] = (byte) (value >>> 8);
		buffer[offset + 3] = (byte) value;
	}

	// SHA-1 compression of one 64-byte block
	private void sha1Block(byte[] block, int offset) {
		int[] words = this.hashWords;

		// The first 16 words are read big-endian from the block, and the remaining 64 come from
		// the rotated XOR expansion.
		int round = 0;
		while (round < 16) {
			words[round] = block[offset] << 24 | (block[offset + 1] & 255) << 16 | (block[offset + 2] & 255) << 8 | block[offset + 3] & 255;
			++round;
			offset += 4;
		}

		for (round = 16; round < 80; ++round) {
			int mixed = words[round - 3] ^ words[round - 8] ^ words[round - 14] ^ words[round - 16];
			words[round] = mixed << 1 | mixed >>> 31;
		}

		int a = this.sha1H0;
		int b = this.sha1H1;
		int c = this.sha1H2;
		int d = this.sha1H3;
		int e = this.sha1H4;

		// Four groups of 20 rounds, each with its own mixing function and constant.
		for (round = 0; round < 20; ++round) {
			int next = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[round] + 1518500249;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = next;
		}

		for (; round < 40; ++round) {
			int next = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[round] + 1859775393;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = next;
		}

		for (; round < 60; ++round) {
			int next = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[round] - 1894007588;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = next;
		}

		for (; round < 80; ++round) {
			int next = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[round] - 899497514;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = next;
		}

		this.sha1H0 += a;
		this.sha1H1 += b;
		this.sha1H2 += c;
		this.sha1H3 += d;
		this.sha1H4 += e;
		// byteCount counts bits, 512 per block, for the length field written by sha1Finish.
		this.byteCount += 512L;
	}

	/**
	 * Pads with 0x80, zeros and the 64-bit bit length. Example: with 10 bytes buffered, 0x80 goes
	 * at 10, zeros run to 55, and the length 80 fills the last 8 bytes. With 56 or more bytes
	 * buffered, an extra block is needed. The buffers are released afterwards, so a repeat call
	 * only writes the same result again.
	 */
	private final void sha1Finish(byte[] output, int offset) {
		byte[] buffer = this.hashBuffer;
		if (buffer != null) {
			int position = this.bufferLength;
			long bitCount = this.byteCount + (position << 3);
			buffer[position++] = (byte) -128;
			if (position > 56) {
				while (position < 64) {
					buffer[position++] = (byte) 0;
				}

				this.sha1Block(buffer, 0);
				position = 0;
			}

			while (position < 56) {
				buffer[position++] = (byte) 0;
			}

			writeInt(buffer, 56, (int) (bitCount >> 32));
			writeInt(buffer, 60, (int) bitCount);
			this.sha1Block(buffer, 0);
			this.hashBuffer = null;
			this.hashWords = null;
		}

		writeInt(output, offset, this.sha1H0);
		writeInt(output, offset + 4, this.sha1H1);
		writeInt(output, offset + 8, this.sha1H2);
		writeInt(output, offset + 12, this.sha1H3);
		writeInt(output, offset + 16, this.sha1H4);
	}

	/**
	 * Returns the 20-byte big-endian digest.
	 */
	private final byte[] sha1Digest() {
		byte[] digest = new byte[20];
		this.sha1Finish(digest, 0);
		return digest;
	}

	/**
	 * Tops up a partial block first, hashes whole 64-byte blocks straight from input, and buffers
	 * the rest. Example: with 60 bytes buffered and 10 more given, 4 complete the block, which is
	 * hashed, and 6 are kept.
	 */
	private final void sha1Update(byte[] input, int offset, int length) {
		if (this.bufferLength > 0) {
			int free = 64 - this.bufferLength;
			if (length >= free) {
				System.arraycopy(input, offset, this.hashBuffer, this.bufferLength, free);
				this.sha1Block(this.hashBuffer, 0);
				this.bufferLength = 0;
				offset += free;
				length -= free;
			}
		}

		for (; length >= 64; length -= 64) {
			this.sha1Block(input, offset);
			offset += 64;
		}

		System.arraycopy(input, offset, this.hashBuffer, this.bufferLength, length);
		this.bufferLength += length;
	}

	/**
	 * Returns the current Displayable only after activation; before it, or when none is set, it
	 * returns null.
	 */
	public static Displayable currentDisplayable() {
		return Display.getDisplay(midlet).getCurrent() == null ? null : (activationLevel < 1 ? null : Display.getDisplay(midlet).getCurrent());
	}

	private void incrementActivation() {
		++activationLevel;
	}

	/**
	 * Big-endian int read, the reverse of writeInt.
	 */
	private static int readInt2(byte[] buffer, int offset) {
		return (buffer[offset] & 255) << 24 | (buffer[offset + 1] & 255) << 16 | (buffer[offset + 2] & 255) << 8 | buffer[offset + 3] & 255;
	}

	// Checks the SHA-1 tag of the packed data and returns its RC4-decrypted payload
	private byte[] decryptData(byte[] key, byte[] packed) {
		// Byte 0 is the tag, bytes 1 to 7 are mixed with key into a SHA-1 whose digest keys RC4,
		// and the rest is encrypted. The plain text holds a size int, a marker that must be -1,
		// the payload, and a 20-byte SHA-1 over the 8 header bytes plus everything before it. 36
		// is the smallest length: 8 header bytes, 8 for size and marker, and 20 for the tag.
		int length = packed.length;
		if (length >= 36 && packed[0] == this.headerTag) {
			this.sha1Init();
			this.sha1Update(packed, 1, 7);
			this.sha1Update(key, 0, key.length);
			this.initStringKey(this.sha1Digest());
			byte[] plain = new byte[length - 8];
			this.rc4Crypt(packed, 8, plain, 0, length - 8);
			this.sha1Init();
			this.sha1Update(packed, 0, 8);
			this.sha1Update(plain, 0, length - 28);
			byte[] digest = this.sha1Digest();

			for (int index = 0; index < 20; ++index) {
				if (digest[index] != plain[length - 28 + index]) {
					throw new IllegalArgumentException();
				}
			}

			// Example: 100 packed bytes give 92 plain bytes, with the check digest at plain 72 to
			// 91 and 64 payload bytes copied from plain 8. size must be at least 64.
			int size = readInt2(plain, 0);
			int marker = readInt2(plain, 4);
			byte[] result = new byte[size];
			if (marker == -1) {
				System.arraycopy(plain, 8, result, 0, length - 36);
				return result;
			}

			throw new IllegalArgumentException();
		}

		throw new IllegalArgumentException();
	}

	/**
	 * Builds a 16-byte key from two decoded 8-character strings and opens resourceData with it.
	 * Any failure returns null.
	 */
	private byte[] loadKeyData() {
		try {
			byte[] key = new byte[16];
			System.arraycopy(this.decodeString("55b7>had").getBytes(), 0, key, 0, 8);
			System.arraycopy(this.decodeString("4a;c5=7c").getBytes(), 0, key, 8, 8);
			return this.decryptData(key, resourceData);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The payload starts with 20 big-endian ints, stored as decimal text in strings, and the image
	 * starts at byte 80 (20 * 4). A null payload, a null image or any exception ends the MIDlet
	 * through notifyDestroyed.
	 */
	private void loadStrings() {
		try {
			resourceData = this.loadKeyData();
			int offset = 0;

			for (int index = 0; index < strings.length; ++index) {
				strings[index] = new StringBuffer().append("")
						.append((resourceData[offset] & 255) << 24 | (resourceData[offset + 1] & 255) << 16 | (resourceData[offset + 2] & 255) << 8
						| resourceData[offset + 3] & 255).toString();
				offset += 4;
			}

			this.splashImage = Image.createImage(resourceData, 80, resourceData.length - 80);
			resourceData = null;
			if (this.splashImage == null) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			resourceData = null;
			midlet.notifyDestroyed();
		}

	}

	/**
	 * Outlined text: black copies one pixel up, left, right and down, then the white text on top,
	 * all anchored top-left.
	 */
	private static final void drawEffect(Graphics graphics, String text, int x, int y) {
		graphics.setColor(0);
		graphics.drawString(text, x, y - 1, 20);
		graphics.drawString(text, x - 1, y, 20);
		graphics.drawString(text, x + 1, y, 20);
		graphics.drawString(text, x, y + 1, 20);
		graphics.setColor(16777215);
		graphics.drawString(text, x, y, 20);
	}

	/**
	 * midlet must be a GameMIDlet. initialize runs before resumeGame.
	 */
	public void startMidlet() throws Exception {
		((GameMIDlet) midlet).initialize();
		((GameMIDlet) midlet).resumeGame();
	}

	/**
	 * Per-frame hook of the splash loop; it does nothing.
	 */
	private void tick() {
	}

	/**
	 * Splash-mode constructor: sets 64 ms frames over 2048 ms, resets the shared elapsedTime,
	 * loads the splash data, then shows this canvas full screen. The loop starts only through
	 * startThread.
	 */
	public FightCanvas(MIDlet midletInstance, int mode) {
		this.frameInterval = 64;
		this.totalTime = 2048L;
		elapsedTime = 0L;
		midlet = midletInstance;
		this.loadStrings();
		this.setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}

	/**
	 * Counts one frameInterval per shown frame, whatever time the frame took, so the splash lasts
	 * 32 shown frames, and a frame that takes under 64 ms sleeps the rest. Then activation is
	 * raised and the game started, with any exception swallowed.
	 */
	public void run() {
		while (elapsedTime < this.totalTime) {
			if (this.isShown()) {
				long start = System.currentTimeMillis();
				this.tick();
				this.repaint();
				this.serviceRepaints();
				int spent = (int) (System.currentTimeMillis() - start);
				if (spent < this.frameInterval) {
					try {
						Thread.sleep(this.frameInterval - spent);
					} catch (Exception e) {
					}

					elapsedTime += (long) this.frameInterval;
					continue;
				}

				elapsedTime += (long) this.frameInterval;
			}
		}

		this.incrementActivation();

		try {
			this.startMidlet();
		} catch (Exception e) {
		}

	}

	public void startThread() {
		(new Thread(this)).start();
	}

	/**
	 * Before activation, each paint decodes the next of the 20 strings and draws the splash
	 * centred on a black screen. After activation nothing is painted.
	 */
	public void paint(Graphics graphics) {
		if (activationLevel < 1) {
			if (this.stringDecodeIndex < 20) {
				strings[this.stringDecodeIndex] = this.decodeString(strings[this.stringDecodeIndex]);
				++this.stringDecodeIndex;
			}

			graphics.setColor(0);
			graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
			graphics.setColor(16777215);
			if (this.splashImage != null) {
				graphics.drawImage(this.splashImage, this.getWidth() / 2, this.getHeight() / 2, 3);
			}
		}

	}

	/**
	 * Returns true when the constant differs from the string hash minus elapsedTime. The int hash
	 * is widened to long before the subtraction.
	 */
	public static boolean verifyCheck0() {
		return checkConst13 != hashString(strings[13]) - elapsedTime;
	}

	public static boolean verifyCheck1() {
		return checkConst13 != hashString(strings[13]) - elapsedTime;
	}

	/**
	 * Same test against strings[17] and checkConst17.
	 */
	public static boolean verifyCheck2() {
		return checkConst17 != hashString(strings[17]) - elapsedTime;
	}

}
