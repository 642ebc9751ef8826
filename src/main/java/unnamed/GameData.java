/*
 * Fills static tables in a fixed sequence that mirrors the token file, then builds a new game's
 * SaveData from them. init must run before startNewGame, which sizes the party and stock arrays
 * from heroDefs, itemDefs and equipDefs and copies the start values init read. next, nextInt,
 * ints, bools and strings share the one Tokenizer held in in, so each call consumes the tokens the
 * next one would otherwise see. readCommandData is separate and reads binary stage data from a
 * DataInputStream rather than from the token file.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The game's definition tables, read from /database/tables.txt with the Tokenizer. The file is
 * a plain list of tokens in the order init reads them; a token ending in ':' is a label and is
 * skipped.
 */
public final class GameData
{
    public static String[] statNames;
    public static String[] slotLabels;
    public static String[] unitFlagDefs;
    public static String[] imageSlotNames;
    public static String[] effectSlotNames;
    public static StartInfo startInfo;
    public static ResourceData[] itemDefs;
    public static DialogData[] equipDefs;
    public static StatBlock[] skillDefs;
    public static HeroDef[] heroDefs;
    public static EnemyDef[] enemyDefs;
    public static IntRange[] spriteSheets;
    public static Frame[] maps;
    private static int[] startParty;
    private static int[] startItems;
    private static int[] startEquipment;
    private static int startGold;
    private static int counterCount;
    private static int flagCount;

    private static Tokenizer in;

    /**
     * Labels are dropped here, so a label may sit before any value in the file without shifting
     * what the reads below receive.
     */
    private static String next() throws IOException
    {
        String token;
        do
            token = in.nextToken();
        while(token.endsWith(":"));
        return token;
    }

    private static int nextInt() throws IOException
    {
        // A token that is not a decimal int throws NumberFormatException, which the IOException
        // catch in init does not handle.
        return Integer.parseInt(next());
    }

    private static int[] ints() throws IOException
    {
        // The first token is the length. For example, tokens 3 4 5 6 give {4, 5, 6}, and a lone 0
        // gives an empty array.
        int[] values = new int[nextInt()];
        for(int i = 0; i < values.length; i++)
            values[i] = nextInt();
        return values;
    }

    private static boolean[] bools() throws IOException
    {
        boolean[] values = new boolean[nextInt()];
        for(int i = 0; i < values.length; i++)
            values[i] = nextInt() != 0;
        return values;
    }

    private static String[] strings() throws IOException
    {
        String[] values = new String[nextInt()];
        for(int i = 0; i < values.length; i++)
            values[i] = next();
        return values;
    }

    /**
     * Reads every table. Called when a game starts or is loaded; reset drops them again.
     */
    public static void init()
    {
        try
        {
            in = new Tokenizer("/database/tables.txt");
            // statNames and slotLabels must be read before the heroes, because their lengths
            // decide how many stat rows and slot lists each hero record holds.
            statNames = strings();
            slotLabels = strings();
            unitFlagDefs = strings();
            imageSlotNames = strings();
            effectSlotNames = strings();
            startInfo = new StartInfo();
            startInfo.stage = nextInt();
            startInfo.x = nextInt();
            startInfo.y = nextInt();
            startInfo.moveSpeed = nextInt();
            startParty = ints();
            startItems = ints();
            startEquipment = ints();
            startGold = nextInt();
            counterCount = nextInt();
            flagCount = nextInt();

            // Each item record is name, description, category, consumable flag, icon, price, then
            // a count-prefixed effect list.
            itemDefs = new ResourceData[nextInt()];
            for(int i = 0; i < itemDefs.length; i++)
            {
                ResourceData item = itemDefs[i] = new ResourceData();
                item.name = next();
                item.description = next();
                item.category = (byte)nextInt();
                item.consumable = nextInt() != 0;
                item.iconId = nextInt();
                item.price = nextInt();
                item.effects = ints();
            }

            equipDefs = new DialogData[nextInt()];
            for(int i = 0; i < equipDefs.length; i++)
            {
                DialogData piece = equipDefs[i] = new DialogData();
                piece.name = next();
                piece.description = next();
                piece.slotType = nextInt();
                piece.iconId = nextInt();
                piece.price = nextInt();
                piece.statBonuses = ints();
            }

            skillDefs = new StatBlock[nextInt()];
            for(int i = 0; i < skillDefs.length; i++)
            {
                StatBlock skill = skillDefs[i] = new StatBlock();
                skill.name = next();
                skill.description = next();
                skill.category = (byte)nextInt();
                skill.costs = ints();
                skill.effectSlot = nextInt();
                skill.effectSheetId = nextInt();
            }

            heroDefs = new HeroDef[nextInt()];
            for(int i = 0; i < heroDefs.length; i++)
            {
                HeroDef hero = heroDefs[i] = new HeroDef();
                hero.name = next();
                hero.startLevel = nextInt();
                hero.levelCap = nextInt();
                hero.maxLevel = nextInt();
                hero.moveRange = nextInt();
                hero.spriteIndex = nextInt();
                hero.levelUpExp = ints();
                hero.skillLevels = ints();
                hero.levelSkillIds = ints();
                // One count-prefixed row is read per stat name. With five stat names, five rows
                // follow, each indexed by level minus one.
                hero.statTable = new int[statNames.length][];
                for(int s = 0; s < statNames.length; s++)
                    hero.statTable[s] = ints();
                hero.equipmentIds = ints();
                hero.fixedSlots = bools();
                hero.equippable = new ObjectList();
                // One id list is read per slot label and added in slot order, so
                // equippable.get(slot) lines up with slotLabels.
                for(int s = 0; s < slotLabels.length; s++)
                    hero.equippable.add(ints());
            }

            enemyDefs = new EnemyDef[nextInt()];
            for(int i = 0; i < enemyDefs.length; i++)
            {
                EnemyDef enemy = enemyDefs[i] = new EnemyDef();
                enemy.baseStats = ints();
                enemy.skillIds = ints();
                enemy.initialState = nextInt();
                enemy.experience = nextInt();
                enemy.gold = nextInt();
                enemy.itemDropIds = ints();
                enemy.itemDropFlags = bools();
                enemy.equipDropIds = ints();
                enemy.equipDropFlags = bools();
            }

            spriteSheets = new IntRange[nextInt()];
            for(int i = 0; i < spriteSheets.length; i++)
            {
                IntRange sheet = spriteSheets[i] = new IntRange();
                sheet.min = nextInt();
                sheet.max = nextInt();
                sheet.slot = nextInt();
                sheet.values = ints();
            }

            maps = new Frame[nextInt()];
            for(int i = 0; i < maps.length; i++)
            {
                Frame map = maps[i] = new Frame();
                map.width = nextInt();
                map.height = nextInt();
                map.offsetX = nextInt();
                // width times height tile ids are read row by row, matching Camera's row * columns
                // + col indexing. A 20 by 15 map reads 300 ids.
                map.pixels = new int[map.width * map.height];
                for(int t = 0; t < map.pixels.length; t++)
                    map.pixels[t] = nextInt();
            }
        }
        catch(IOException e)
        {
            // The tables read before the failure keep their data. Later tables keep whatever they
            // held before, which is null after reset.
            e.printStackTrace();
        }
        in = null;
    }

    /**
     * The state of a new game: the starting party, stock and gold. loadSlot replaces it when a
     * saved game is loaded.
     */
    public static void startNewGame()
    {
        // Each hero gets its own PlayerState, and calling load fills it before the party flags are
        // set.
        SaveData.units = new PlayerState[heroDefs.length];
        SaveData.unitActive = new boolean[heroDefs.length];
        for(int i = 0; i < heroDefs.length; i++)
        {
            SaveData.units[i] = new PlayerState(i);
            SaveData.units[i].load();
        }
        // The startParty entries are hero indices, and only those heroes start active.
        for(int i = 0; i < startParty.length; i++)
            SaveData.unitActive[startParty[i]] = true;
        SaveData.itemStock = new int[itemDefs.length];
        // startItems holds id, count pairs. {2, 5, 7, 1} gives itemStock[2] = 5 and itemStock[7] =
        // 1. A trailing odd value is skipped by the i + 1 bound, and for a repeated id the later
        // pair wins.
        for(int i = 0; i + 1 < startItems.length; i += 2)
            SaveData.itemStock[startItems[i]] = startItems[i + 1];
        SaveData.equipStock = new int[equipDefs.length];
        for(int i = 0; i + 1 < startEquipment.length; i += 2)
            SaveData.equipStock[startEquipment[i]] = startEquipment[i + 1];
        SaveData.gold = startGold;
        // Counters start at zero and flags at false, sized from the counts read in init.
        SaveData.itemCounts = new int[counterCount];
        SaveData.flags = new boolean[flagCount];
        SaveData.playerFacing = 0;
        SaveData.playerFlip = 0;
    }

    /**
     * One script command's or path step's payload, right after its int type in a stage file:
     * types 0 (message) and 8 (activation prompt) a UTF string; every other type a count and that
     * many ints (1 stage change: stage, x, y in tiles, facing, flip; 2 move this entity and 4 move
     * the player: direction, tiles; 3 battle: background, can escape, enemy ids; 5 shop: rate,
     * then type, index, amount per row; 6 in-game menu: none; 7 camera pan: x, y in tiles, speed;
     * 9 weather, transition frames).
     */
    public static Object readCommandData(DataInputStream stream, int type) throws IOException
    {
        // The two text types read a single UTF string. Every other type reads an int count and
        // then that many ints, so type 2 with stream ints 2, 3, 4 yields {3, 4}: walk right for 4
        // tiles.
        if(type == 0 || type == 8)
            return stream.readUTF();
        int[] values = new int[stream.readInt()];
        for(int i = 0; i < values.length; i++)
            values[i] = stream.readInt();
        return values;
    }

    /**
     * Drops the tables, for the way back to the main menu.
     */
    public static void reset()
    {
        // Only the public tables are dropped, while the private start values survive. startNewGame
        // still needs init run again first, because it reads heroDefs, itemDefs and equipDefs.
        statNames = slotLabels = unitFlagDefs = imageSlotNames = effectSlotNames = null;
        startInfo = null;
        itemDefs = null;
        equipDefs = null;
        skillDefs = null;
        heroDefs = null;
        enemyDefs = null;
        spriteSheets = null;
        maps = null;
    }
}
