/*
 * Holds the game's global state as static fields and moves it to and from byte records through
 * GameUtil.accessRecord. loadRecords and saveRecords handle a header record "RPGRecord" with four
 * slot entries. Each entry is a used flag plus five date and time ints when used. loadSlot and
 * saveSlot handle one record per slot, named "RPGRecord" followed by the slot number. Reader and
 * writer must keep exactly the same field order, since only some arrays carry a stored length.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SaveData {
	public static boolean musicEnabled = true;
	public static int mapIndex;
	public static int loadedStage;
	public static int currentStage;
	public static int playerFlip;
	public static int battleOutcome;
	public static int playerX;
	public static int playerFacing;
	public static int playerY;
	public static int[] itemCounts;
	public static int sceneType;
	public static boolean[] flags;
	public static boolean canStep = true;
	public static boolean shopOpen;
	public static boolean menuOpen;
	public static boolean messageShown;
	public static boolean shakeScreen;
	public static boolean inBattle;
	public static boolean cameraPanning;
	public static boolean entitiesUpdated;
	public static boolean hasSave;
	public static ObjectList drawList = new ObjectList();
	public static MessageBox messageBox;
	public static SaveSlot[] saveSlots;
	public static Camera mapData;
	public static Player playerData;
	public static Inventory inventory;
	public static int cursorIndex;
	public static boolean isLoaded;
	public static boolean inputEnabled;
	public static int scrollX;
	public static int scrollY;
	public static int mapWidth;
	public static int mapHeight;

	public static PlayerState[] units;
	public static boolean[] unitActive;
	public static int[] itemStock;
	public static int[] equipStock;
	public static int gold;

	public static void loadRecords() {
		ByteArrayInputStream byteArrayInputStream;
		DataInputStream dataInputStream;
		// Slots are recreated before the read, so a missing record or a read error leaves unread
		// slots as fresh SaveSlot objects.
		saveSlots = new SaveSlot[4];
		for (int i = 0; i < 4; i++)
			SaveData.saveSlots[i] = new SaveSlot();
		// Called with true and null to fetch the stored bytes; a null result skips reading
		// entirely.
		byte[] byteArray1 = GameUtil.accessRecord(true, null, "RPGRecord");
		try {
			if (byteArray1 != null) {
				byteArrayInputStream = new ByteArrayInputStream(byteArray1);
				dataInputStream = new DataInputStream(byteArrayInputStream);
				for (int i = 0; i < 4; i++) {
					SaveData.saveSlots[i].used = dataInputStream.readBoolean();
					// Unused slots store only the flag, so a record with slots 0 and 2 used holds
					// 21 + 1 + 21 + 1 = 44 bytes.
					if (SaveData.saveSlots[i].used) {
						SaveData.saveSlots[i].year = dataInputStream.readInt();
						SaveData.saveSlots[i].month = dataInputStream.readInt();
						SaveData.saveSlots[i].day = dataInputStream.readInt();
						SaveData.saveSlots[i].hour = dataInputStream.readInt();
						SaveData.saveSlots[i].minute = dataInputStream.readInt();
					}
				}
				dataInputStream.close();
			}
			return;
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		return;
	}

	public static void loadSlot(int slotIndex) {
		ByteArrayInputStream byteArrayInputStream;
		DataInputStream dataInputStream;
		// Slot 2, for example, reads the record named RPGRecord2.
		byte[] byteArray1 = GameUtil.accessRecord(true, null, "RPGRecord" + slotIndex);
		try {
			if (byteArray1 != null) {
				byteArrayInputStream = new ByteArrayInputStream(byteArray1);
				dataInputStream = new DataInputStream(byteArrayInputStream);
				// The unit arrays are replaced as soon as the record exists, so a failure later in
				// the read leaves them partly filled.
				units = null;
				// The unit count is not stored; it comes from GameData.heroDefs.length, which must
				// equal units.length at the time the slot was saved.
				units = new PlayerState[GameData.heroDefs.length];
				unitActive = null;
				unitActive = new boolean[GameData.heroDefs.length];
				for (int i = 0; i < units.length; i++) {
					SaveData.unitActive[i] = dataInputStream.readBoolean();
					SaveData.units[i] = new PlayerState(0);
					SaveData.units[i].name = dataInputStream.readUTF();
					SaveData.units[i].unitIndex = dataInputStream.readInt();
					// Each variable-length array is stored as an int count followed by that many
					// entries, so it is rebuilt at the saved size.
					int actedFlagCount = dataInputStream.readInt();
					SaveData.units[i].actedFlags = new boolean[actedFlagCount];
					for (int j = 0; j < actedFlagCount; j++)
						SaveData.units[i].actedFlags[j] = dataInputStream.readBoolean();
					int itemCount = dataInputStream.readInt();
					// Skill ids are kept as Integer objects in the list, matching the cast
					// saveSlot applies when writing them.
					SaveData.units[i].skillIds = new ObjectList();
					for (int j = 0; j < itemCount; j++) {
						SaveData.units[i].skillIds.add(new Integer(dataInputStream.readInt()));
					}
					SaveData.units[i].experience = dataInputStream.readInt();
					SaveData.units[i].level = dataInputStream.readInt();
					int baseStatCount = dataInputStream.readInt();
					SaveData.units[i].baseStats = new int[baseStatCount];
					for (int j = 0; j < baseStatCount; j++)
						SaveData.units[i].baseStats[j] = dataInputStream.readInt();
					int bonusStatCount = dataInputStream.readInt();
					SaveData.units[i].bonusStats = new int[bonusStatCount];
					for (int j = 0; j < bonusStatCount; j++)
						SaveData.units[i].bonusStats[j] = dataInputStream.readInt();
					int equipCount = dataInputStream.readInt();
					SaveData.units[i].equipmentIds = new int[equipCount];
					for (int j = 0; j < equipCount; j++)
						SaveData.units[i].equipmentIds[j] = dataInputStream.readInt();
					SaveData.units[i].maxLevel = dataInputStream.readInt();
					SaveData.units[i].moveRange = dataInputStream.readInt();
				}
				int eventCount = dataInputStream.readInt();
				SaveData.itemStock = new int[eventCount];
				for (int i = 0; i < eventCount; i++)
					SaveData.itemStock[i] = dataInputStream.readInt();
				int switchCount = dataInputStream.readInt();
				SaveData.equipStock = new int[switchCount];
				for (int i = 0; i < switchCount; i++)
					SaveData.equipStock[i] = dataInputStream.readInt();
				SaveData.gold = dataInputStream.readInt();
				// itemCounts and flags have no stored length, so these existing arrays are filled
				// in place and must already have the lengths they had when saved.
				for (int i = 0; i < SaveData.itemCounts.length; i++)
					SaveData.itemCounts[i] = dataInputStream.readInt();
				for (int i = 0; i < SaveData.flags.length; i++)
					SaveData.flags[i] = dataInputStream.readBoolean();
				cursorIndex = dataInputStream.readInt();
				SaveData.currentStage = dataInputStream.readInt();
				// The saved stage's map is read before the player and entity fields because the
				// entity loop takes its count from GameScreen.currentScreen; the record only lines
				// up when that count matches the one at save time.
				GameScreen.readMap(SaveData.currentStage);
				SaveData.playerData.facing = dataInputStream.readInt();
				SaveData.playerData.flip = dataInputStream.readInt();
				SaveData.playerData.posX = dataInputStream.readInt();
				SaveData.playerData.posY = dataInputStream.readInt();
				// Mirrors the restored player direction, flip and position into the standalone
				// static fields.
				SaveData.playerFacing = SaveData.playerData.facing;
				SaveData.playerFlip = SaveData.playerData.flip;
				SaveData.playerX = SaveData.playerData.posX;
				SaveData.playerY = SaveData.playerData.posY;
				for (int i = 0; i < ((Layer) GameScreen.currentScreen).entities.length; i++) {
					((Layer) GameScreen.currentScreen).entities[i].visible = dataInputStream.readBoolean();
					((Layer) GameScreen.currentScreen).entities[i].active = dataInputStream.readBoolean();
					((Layer) GameScreen.currentScreen).entities[i].posX = dataInputStream.readInt();
					((Layer) GameScreen.currentScreen).entities[i].posY = dataInputStream.readInt();
					((Layer) GameScreen.currentScreen).entities[i].width = dataInputStream.readInt();
					((Layer) GameScreen.currentScreen).entities[i].height = dataInputStream.readInt();
					((Layer) GameScreen.currentScreen).entities[i].spriteIndex = dataInputStream.readInt();
					((Layer) GameScreen.currentScreen).entities[i].animFrame = dataInputStream.readInt();
				}
				MessageBox.messageSpeed = dataInputStream.readInt();
				dataInputStream.close();
			}
			return;
		} catch (Exception exception) {
			System.out.println("读取记录失败");
		}
		return;
	}

	public static void saveRecords() {
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			// Writes the same layout loadRecords reads: a flag per slot, then five ints only for
			// used slots.
			for (int i = 0; i < 4; i++) {
				dataOutputStream.writeBoolean(SaveData.saveSlots[i].used);
				if (SaveData.saveSlots[i].used) {
					dataOutputStream.writeInt(SaveData.saveSlots[i].year);
					dataOutputStream.writeInt(SaveData.saveSlots[i].month);
					dataOutputStream.writeInt(SaveData.saveSlots[i].day);
					dataOutputStream.writeInt(SaveData.saveSlots[i].hour);
					dataOutputStream.writeInt(SaveData.saveSlots[i].minute);
				}
			}
			// Called with false and the bytes to store; the bytes are already in the buffer
			// because DataOutputStream writes each value straight through, so taking them before
			// close loses nothing.
			GameUtil.accessRecord(false, byteArrayOutputStream.toByteArray(), "RPGRecord");
			dataOutputStream.close();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
	}

	public static void saveSlot(int slotIndex) {
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			// Units are written without a count; loadSlot supplies it from
			// GameData.heroDefs.length.
			for (int i = 0; i < units.length; i++) {
				dataOutputStream.writeBoolean(SaveData.unitActive[i]);
				dataOutputStream.writeUTF(SaveData.units[i].name);
				dataOutputStream.writeInt(SaveData.units[i].unitIndex);
				dataOutputStream.writeInt(SaveData.units[i].actedFlags.length);
				for (int j = 0; j < SaveData.units[i].actedFlags.length; j++)
					dataOutputStream.writeBoolean(SaveData.units[i].actedFlags[j]);
				// Every element of skillIds must be an Integer, since each is cast before writing.
				dataOutputStream.writeInt(SaveData.units[i].skillIds.size);
				for (int j = 0; j < SaveData.units[i].skillIds.size; j++)
					dataOutputStream.writeInt(((Integer) SaveData.units[i].skillIds.get(j)).intValue());
				dataOutputStream.writeInt(SaveData.units[i].experience);
				dataOutputStream.writeInt(SaveData.units[i].level);
				dataOutputStream.writeInt(SaveData.units[i].baseStats.length);
				for (int j = 0; j < SaveData.units[i].baseStats.length; j++)
					dataOutputStream.writeInt(SaveData.units[i].baseStats[j]);
				dataOutputStream.writeInt(SaveData.units[i].bonusStats.length);
				for (int j = 0; j < SaveData.units[i].bonusStats.length; j++)
					dataOutputStream.writeInt(SaveData.units[i].bonusStats[j]);
				dataOutputStream.writeInt(SaveData.units[i].equipmentIds.length);
				for (int j = 0; j < SaveData.units[i].equipmentIds.length; j++)
					dataOutputStream.writeInt(SaveData.units[i].equipmentIds[j]);
				dataOutputStream.writeInt(SaveData.units[i].maxLevel);
				dataOutputStream.writeInt(SaveData.units[i].moveRange);
			}
			dataOutputStream.writeInt(SaveData.itemStock.length);
			for (int i = 0; i < SaveData.itemStock.length; i++)
				dataOutputStream.writeInt(SaveData.itemStock[i]);
			dataOutputStream.writeInt(SaveData.equipStock.length);
			for (int i = 0; i < SaveData.equipStock.length; i++)
				dataOutputStream.writeInt(SaveData.equipStock[i]);
			dataOutputStream.writeInt(gold);
			for (int i = 0; i < SaveData.itemCounts.length; i++)
				dataOutputStream.writeInt(SaveData.itemCounts[i]);
			for (int i = 0; i < SaveData.flags.length; i++)
				dataOutputStream.writeBoolean(SaveData.flags[i]);
			dataOutputStream.writeInt(SaveData.cursorIndex);
			dataOutputStream.writeInt(SaveData.currentStage);
			dataOutputStream.writeInt(SaveData.playerData.facing);
			dataOutputStream.writeInt(SaveData.playerData.flip);
			dataOutputStream.writeInt(SaveData.playerData.posX);
			dataOutputStream.writeInt(SaveData.playerData.posY);
			// Entity state comes from the current screen; loadSlot reads it back only after
			// loading the saved stage's map.
			for (int i = 0; i < ((Layer) GameScreen.currentScreen).entities.length; i++) {
				dataOutputStream.writeBoolean(((Layer) GameScreen.currentScreen).entities[i].visible);
				dataOutputStream.writeBoolean(((Layer) GameScreen.currentScreen).entities[i].active);
				dataOutputStream.writeInt(((Layer) GameScreen.currentScreen).entities[i].posX);
				dataOutputStream.writeInt(((Layer) GameScreen.currentScreen).entities[i].posY);
				dataOutputStream.writeInt(((Layer) GameScreen.currentScreen).entities[i].width);
				dataOutputStream.writeInt(((Layer) GameScreen.currentScreen).entities[i].height);
				dataOutputStream.writeInt(((Layer) GameScreen.currentScreen).entities[i].spriteIndex);
				dataOutputStream.writeInt(((Layer) GameScreen.currentScreen).entities[i].animFrame);
			}
			dataOutputStream.writeInt(MessageBox.messageSpeed);
			GameUtil.accessRecord(false, byteArrayOutputStream.toByteArray(), "RPGRecord" + slotIndex);
			dataOutputStream.close();
		} catch (Exception exception) {
			System.out.println("meicuncheng");
		}
	}
}
