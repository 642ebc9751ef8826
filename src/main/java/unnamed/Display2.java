/*
 * Runs the in-game pause menu as a scene. update() reads keys and advances a state machine keyed
 * on mode, and render() draws the shared background, the menu cursor and the info box, then the
 * page for the current mode. The modes cover the main menu, member status, items, equipment,
 * skills, sound and save slots, plus short-lived modes for choosing a target, showing reward
 * messages, confirming, saving and showing warnings. All party data is read and changed through
 * the SaveSnapshot in party, which load() fills from the game. setMode is the only place that
 * assigns mode, and it also prepares each mode's title and info text.
 */
package unnamed;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Display2 implements SceneHost {
    /**
     * Current page of the state machine. It is assigned only by setMode, and both render() and
     * update() switch on it. Values 8, 9 and 13 have no case in either switch.
     */
    private byte mode;
    private SceneHost parentScreen;
    /**
     * Working copy of the party state. load() fills it through copyFromGame(), and every stat,
     * stock and equipment change made in this menu is written into it.
     */
    public SaveSnapshot party;
    public Image backImage;
    public Image digits0;
    public Image digits1;
    private BorderPainter frame;
    private int animFrame;
    private int animFrameMax = 3;
    /**
     * One-based main-menu entry, from 1 to 7. handleMainMenu wraps it in both directions,
     * menuTitles is read at menuIndex − 1, and render places the cursor at y = (menuIndex − 1) *
     * 21 + 13, so entry 3 is drawn at y 55.
     */
    private byte menuIndex = 1;
    public ScrollPanel itemList;
    public ScrollPanel equipList;
    public ScrollPanel skillList;
    /**
     * Row-to-id map for itemList. Element k is the itemDefs index shown in row k, so after any
     * stock change the map must be rebuilt together with the panel.
     */
    public Vector itemIndexes = new Vector();
    public Vector equipIndexes = new Vector();
    /**
     * Row of itemList chosen for use. Every item lookup goes through
     * itemIndexes.elementAt(selectedItem), so the value must stay below itemIndexes.size().
     */
    private int selectedItem;
    /**
     * Row chosen in equipList. handleEquipInput reads it through equipIndexes when equipping, and
     * buildEquipList resets it to 0.
     */
    private int equipCursor;
    /**
     * Party member indexes still waiting for their reward message. applyItemTo and applySkillTo
     * append to it, and the reward handlers take one entry at a time from the front.
     */
    private Vector pendingRewards = new Vector();
    /**
     * Row of the skill list in use. handleMagicInput and applySkillTo read the skill's costs
     * through skillIndexes.elementAt(skillCursor).
     */
    private int skillCursor;
    private Vector skillIndexes;
    /**
     * Save slot under the cursor. handleRecordSelect keeps it in the range 0 to 3, and it indexes
     * SaveData.saveSlots.
     */
    private int recordIndex;
    private Image semiBar;
    private Image menuCursor;
    /**
     * Member being viewed on the status, equipment and skill pages. It also names the caster whose
     * baseStats[1] pays a skill's cost.
     */
    private int partyIndex;
    /**
     * Member chosen as the target in the item-use and skill-use modes (12 and 14). It is separate
     * from partyIndex, so a caster can target another member.
     */
    private int memberIndex;
    /**
     * Equipment slot under the cursor on the equipment page. It wraps from 0 to 3 and indexes
     * equipmentIds, fixedSlots and the equipment list filter.
     */
    private int slotIndex;
    /**
     * Sound choice shown in mode 5. It reaches SaveData.musicEnabled only when the choice is
     * confirmed, so backing out leaves the setting unchanged.
     */
    private boolean soundOn;
    /**
     * Blink counter for the main-menu cursor. Only handleMainMenu advances it, and setMode resets
     * it to 0, so in every other mode it stays below 10 and the cursor is drawn steadily.
     */
    private byte frameTimer;
    /**
     * Blink counter for the member arrows. drawPageArrows advances it once per render, outside
     * mode 0.
     */
    private byte arrowBlink;
    /**
     * Set when the main-menu entry changes. handleMainMenu then rewrites the title and info text
     * once and clears the flag, instead of calling setText on every update.
     */
    private boolean needsRedraw;
    private InfoBox infoBox;
    /**
     * Titles for main-menu entries 1 to 7, read at menuIndex − 1.
     */
    private String[] menuTitles = {"状态", "物品", "装备", "魔法", "设置", "存档", "主菜单"};
    private Image outerArrow;
    private Image outerArrow2;
    private Image innerArrow;
    private Image innerArrow2;
    private Image goldIcon;
    private Image goldDigits;
    private String infoTitle;
    private Image tableBackground;
    /**
     * Choice in the action menu (mode 20). 0 picks the left entry, which opens the equipment
     * choice list, and 1 picks the right entry, which takes off the current piece.
     */
    private int actionCursor;
    private Image playerStatePanel;
    /**
     * True while a reward MessageBox is on screen. It blocks the next queued message until the
     * current one has finished.
     */
    public boolean showingReward;
    /**
     * Update counter shared by the message modes. A message closes only after more than 30 updates
     * and once its MessageBox reports done.
     */
    public int rewardTimer;
    private MessageBox messageBox;

    /**
     * Opens the menu on the main page (mode 0). The party snapshot starts empty until load() runs.
     */
    public Display2(final SceneHost parentScreen) {
        this.parentScreen = parentScreen;
        System.gc();
        this.party = new SaveSnapshot();
        // infoBox has to exist before setMode runs, because every setMode branch that shows text
        // writes into it.
        this.infoBox = new InfoBox(120, 40);
        this.needsRedraw = true;
        this.setMode((byte)0);
    }

    /**
     * Same as the first constructor, except that flag is passed to setMode as the starting mode.
     */
    public Display2(final SceneHost parentScreen, final byte flag) {
        this.parentScreen = parentScreen;
        System.gc();
        this.party = new SaveSnapshot();
        this.infoBox = new InfoBox(120, 40);
        this.needsRedraw = true;
        this.setMode(flag);
    }

    /**
     * Rebuilds equipList and equipIndexes with the pieces that can go into slot n for hero index.
     * A piece is listed only if the stock holds at least one, its slotType equals n, and canEquip
     * allows it. Each row shows an icon, a name and the count drawn with digits1.
     */
    private void buildEquipList(final int index, final int n) {
        this.equipIndexes = new Vector();
        (this.equipList = new ScrollPanel(85, 85)).setRowHeight(25);
        this.equipList.columnAlign = new int[] { 36, 36, 40 };
        // Column 0 takes an image, column 1 text, and column 2 a number drawn with a digit image,
        // which matches the setValue and setValueWithImage calls below.
        this.equipList.setColumnTypes(new int[] { 1, 0, 2 });
        this.equipList.setColumnWidths(new int[] { 25, 60, 20 });
        for (int i = 0; i < this.party.equipStock.length; ++i) {
            // Three filters, checked in order: the piece is owned and not worn, it belongs to this
            // slot, and the hero's list for this slot contains its id.
            if (this.party.equipStock[i] > 0 && GameData.equipDefs[i].slotType == n && canEquip(i, index, n)) {
                this.equipIndexes.addElement(new Integer(i));
                final Row row = new Row(3);
                final Image icon = ImageCache.get(4, GameData.equipDefs[i].iconId);
                final String name = GameData.equipDefs[i].name;
                final int value = this.party.equipStock[i];
                row.setValue(0, icon);
                row.setValue(1, name);
                row.setValueWithImage(2, new Integer(value), this.digits1);
                this.equipList.addRow(row);
            }
        }
        // The info area previews the first listed piece. With nothing to list it shows the "no
        // equipment" text and an empty box instead.
        if (this.equipIndexes.size() > 0) {
            this.infoTitle = GameData.equipDefs[(int)this.equipIndexes.firstElement()].name;
            this.infoBox.setText(GameData.equipDefs[(int)this.equipIndexes.firstElement()].description + "  ");
        }
        else {
            this.infoTitle = "无装备";
            this.infoBox.setText("");
        }
        // The cursor goes back to row 0 because the rows were just rebuilt and old positions may
        // no longer exist.
        this.equipCursor = 0;
    }

    /**
     * Returns true when equipment id n appears in the allowed-id array that
     * heroDefs[n2].equippable holds for slot n3. It scans the array linearly and returns on the
     * first match.
     */
    private static boolean canEquip(final int n, final int n2, final int n3) {
        final int[] array = (int[])GameData.heroDefs[n2].equippable.get(n3);
        for (int i = 0; i < array.length; ++i) {
            if (array[i] == n) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds itemList with an icon, a name and a count for each item the party owns. The panel
     * and the map are replaced, so the list's scroll position and selection start fresh.
     */
    private void buildItemList() {
        this.itemIndexes = new Vector();
        (this.itemList = new ScrollPanel(100, 100)).setRowHeight(23);
        this.itemList.columnAlign = new int[] { 36, 36, 40 };
        this.itemList.setColumnTypes(new int[] { 1, 0, 2 });
        this.itemList.setColumnWidths(new int[] { 25, 60, 20 });
        // itemStock[i] is the owned count of item i. Only items with a positive count get a row,
        // and itemIndexes keeps row order in step with itemList.
        for (int i = 0; i < this.party.itemStock.length; ++i) {
            if (this.party.itemStock[i] > 0) {
                this.itemIndexes.addElement(new Integer(i));
                final Row row = new Row(3);
                final Image icon = ImageCache.get(4, GameData.itemDefs[i].iconId);
                final String name = GameData.itemDefs[i].name;
                final int value = this.party.itemStock[i];
                row.setValue(0, icon);
                row.setValue(1, name);
                row.setValueWithImage(2, new Integer(value), this.digits1);
                this.itemList.addRow(row);
            }
        }
    }

    /**
     * Draws the layers shared by every page (background, blinking cursor, info title and info
     * box), then the page for the current mode. Anchor 20 is TOP|LEFT, 17 is TOP|HCENTER and 33 is
     * BOTTOM|HCENTER, as defined by MIDP Graphics.
     */
    public final void render(final Graphics graphics) {
        graphics.drawImage(this.backImage, 0, 0, 20);
        // The cursor is hidden while frameTimer is 10 or more. In mode 0 that is 6 of every 16
        // updates, which makes it blink.
        if (this.frameTimer < 10) {
            graphics.drawImage(this.menuCursor, 0, (this.menuIndex - 1) * 21 + 13, 20);
        }
        graphics.setFont(Fonts.font);
        graphics.setColor(16446958);
        // Some paths set infoTitle to an empty string, but it is null only until a setMode branch
        // or handleMainMenu assigns it.
        if (this.infoTitle != null) {
            graphics.drawString(this.infoTitle, 78, 20, 33);
        }
        this.infoBox.draw(graphics, 50, 20);
        // Modes 12 and 14 lay the member tabs over their list so a target can be picked. Modes 15
        // to 19 draw a dialog over the page it belongs to.
        switch (this.mode) {
            case 0: {
                this.drawMainPage(graphics);
                return;
            }
            case 1: {
                this.drawStatusPage(graphics);
                drawSoftKeys(graphics, "", "返回");
                return;
            }
            case 2: {
                this.drawItemPage(graphics);
                return;
            }
            case 3: {
                this.drawPlayerHeader(graphics);
                this.drawSelectedPlayer(graphics);
                drawSoftKeys(graphics, "查看可更换装备", "返回");
                return;
            }
            case 4: {
                this.drawPlayerHeader(graphics);
                this.drawSkillList(graphics);
                drawSoftKeys(graphics, "选择技能", "返回");
                return;
            }
            case 5: {
                this.drawSoundSettings(graphics);
                return;
            }
            case 6: {
                this.drawRecordSlots(graphics);
                return;
            }
            case 7: {
                return;
            }
            case 10: {
                this.drawItemPage(graphics);
                drawSoftKeys(graphics, "选择物品", "返回");
                this.drawRewardIfAny(graphics);
                return;
            }
            case 11: {
                this.drawEquipList(graphics);
                drawSoftKeys(graphics, "更换装备", "返回");
                return;
            }
            case 12: {
                this.drawItemPage(graphics);
                this.drawPartyTabs(graphics);
                drawSoftKeys(graphics, "确认", "返回");
                return;
            }
            case 14: {
                this.drawPartyTabs(graphics);
                this.drawSkillList(graphics);
                return;
            }
            case 15: {
                this.drawSkillList(graphics);
                this.drawRewardMessage(graphics);
                return;
            }
            case 16: {
                this.drawRecordSlots(graphics);
                this.drawOverwriteConfirm(graphics);
                break;
            }
            case 17: {
                this.drawSaving(graphics);
                return;
            }
            case 18: {
                this.drawEquipList(graphics);
                this.drawMessage(graphics);
                return;
            }
            case 19: {
                this.drawSkillList(graphics);
                this.drawInsufficientPower(graphics);
                return;
            }
            case 20: {
                this.drawActionMenu(graphics);
                drawSoftKeys(graphics, "确定", "返回");
                return;
            }
            default: {}
        }
    }

    /**
     * Warning panel for mode 19, drawn over the skill list when the caster's baseStats[1] is below
     * the skill's costs[1].
     */
    private void drawInsufficientPower(final Graphics graphics) {
        BorderPainter.drawPanel(graphics, 38, 89, 100, 30);
        graphics.setColor(0);
        graphics.drawString("法力不足!", 88, 94, 17);
    }

    /**
     * Shows both sound choices and gives the outlined style to the one matching soundOn. The left
     * word is anchored BOTTOM|LEFT (36) and the right one BOTTOM|RIGHT (40).
     */
    private void drawSoundSettings(final Graphics graphics) {
        graphics.setColor(13401694);
        graphics.drawString("声音开关", 105, 105, 17);
        if (this.soundOn) {
            GameUtil.drawOutlinedString(graphics, "开启", 55, 145, 36, 16777215, 43520);
            graphics.setColor(10066329);
            graphics.drawString("关闭", 155, 145, 40);
        }
        else {
            graphics.setColor(10066329);
            graphics.drawString("开启", 55, 145, 36);
            GameUtil.drawOutlinedString(graphics, "关闭", 155, 145, 40, 16777215, 43520);
        }
        drawSoftKeys(graphics, "确定", "返回");
    }

    private void drawMessage(final Graphics graphics) {
        if (this.messageBox != null) {
            this.messageBox.draw(graphics);
        }
    }

    /**
     * Dialog for mode 16, drawn over the record slots. handleConfirmOverwrite acts on the key
     * masks 32768 and 65536.
     */
    private void drawOverwriteConfirm(final Graphics graphics) {
        BorderPainter.drawPanel(graphics, 13, 74, 150, 60);
        graphics.setColor(0);
        graphics.drawString("确实覆盖此记录？", 88, 79, 17);
        graphics.drawString("确定", 15, 132, 36);
        graphics.drawString("取消", 161, 132, 40);
    }

    private void drawSaving(final Graphics graphics) {
        BorderPainter.drawPanel(graphics, 28, 74, 120, 30);
        graphics.setColor(0);
        graphics.drawString("正在保存...", 88, 79, 17);
    }

    /**
     * Lists every entry in SaveData.saveSlots at 25-pixel steps and fills a highlight behind the
     * current one.
     */
    private void drawRecordSlots(final Graphics graphics) {
        graphics.setColor(13158);
        // The highlight row starts at y 80 and each slot is 25 pixels lower, so recordIndex 2
        // fills from y 130. The labels sit 3 pixels lower, at 83 + i * 25.
        graphics.fillRect(50, 80 + this.recordIndex * 25, 110, 25);
        for (int i = 0; i < SaveData.saveSlots.length; ++i) {
            graphics.setColor(0);
            graphics.drawString("记录" + i, 107, 83 + i * 25, 17);
        }
        drawSoftKeys(graphics, "确定", "返回");
    }

    /**
     * Used in mode 15. The MessageBox is drawn only while showingReward is true, because between
     * messages it is stale or null.
     */
    private void drawRewardMessage(final Graphics graphics) {
        if (this.showingReward) {
            this.messageBox.draw(graphics);
        }
    }

    /**
     * Draws the visible rows of the skill list one by one instead of calling paint(), so that each
     * row can get its own colour. paintCount draws the panel background and returns how many rows
     * fit.
     */
    private void drawSkillList(final Graphics graphics) {
        if (FightCanvas.verifyCheck2()) {
            return;
        }
        // Visible row i maps to list entry i + topIndex. With topIndex 3, the first drawn row is
        // skillIndexes element 3.
        for (int paintCount = this.skillList.paintCount(graphics, 50, 80, this.tableBackground), i = 0; i < paintCount; ++i) {
            // Skills of kind 2 or 3 are usable from the menu and drawn highlighted
            if ((GameData.skillDefs[(int) this.skillIndexes.elementAt(i + this.skillList.topIndex)].category & 0xF) == 0x2 || (GameData.skillDefs[(int) this.skillIndexes.elementAt(i + this.skillList.topIndex)].category & 0xF) == 0x3) {
                graphics.setColor(65280);
            }
            else {
                graphics.setColor(6710886);
            }
            this.skillList.paintRow(graphics, this.skillList.getRow(i + this.skillList.topIndex), 50, 80 + this.skillList.rowHeight * i);
        }
    }

    /**
     * Mode 11 and mode 18 page: the member header, then the equipment choice panel at (50, 80).
     */
    private void drawEquipList(final Graphics graphics) {
        this.drawPlayerHeader(graphics);
        this.equipList.paint(graphics, 50, 80, this.tableBackground);
    }

    /**
     * Two-choice prompt for mode 20, drawn in the same style as the sound page. actionCursor
     * selects which word is outlined.
     */
    private void drawActionMenu(final Graphics graphics) {
        this.drawPlayerHeader(graphics);
        graphics.setColor(13401694);
        graphics.drawString("选择操作", 105, 105, 17);
        if (this.actionCursor == 0) {
            GameUtil.drawOutlinedString(graphics, "更换", 55, 145, 36, 16777215, 43520);
            graphics.setColor(10066329);
            graphics.drawString("脱下", 155, 145, 40);
        }
        else {
            graphics.setColor(10066329);
            graphics.drawString("更换", 55, 145, 36);
            GameUtil.drawOutlinedString(graphics, "脱下", 155, 145, 40, 16777215, 43520);
        }
    }

    /**
     * Draws the current member's name centred at x 143, then the arrows for switching members. It
     * draws nothing when FightCanvas.verifyCheck0() is true.
     */
    private void drawPlayerHeader(final Graphics graphics) {
        if (FightCanvas.verifyCheck0()) {
            return;
        }
        GameUtil.drawOutlinedString(graphics, this.party.units[this.partyIndex].name, 143, 6, 17, 65280, 0);
        this.drawPageArrows(graphics);
    }

    /**
     * Draws a 58-pixel tab for each active member along y 160 and outlines the name of
     * memberIndex. The tab x is 176 − (3 − i) * 58, so i = 0 gives 2, i = 1 gives 60 and i = 2
     * gives 118.
     */
    private void drawPartyTabs(final Graphics graphics) {
        for (int i = 0; i < this.party.unitActive.length; ++i) {
            if (this.party.unitActive[i]) {
                BorderPainter.drawPanel(graphics, 176 - (3 - i) * 58, 160, 58, 24);
                if (this.memberIndex == i) {
                    GameUtil.drawOutlinedString(graphics, this.party.units[this.memberIndex].name, 180 - (3 - i) * 58, 162, 20, 65280, 0);
                }
                else {
                    graphics.setColor(6710886);
                    graphics.drawString(this.party.units[i].name, 180 - (3 - i) * 58, 162, 20);
                }
            }
        }
    }

    /**
     * Draws the equipment slots only for partyIndex, and only if that member is active.
     */
    private void drawSelectedPlayer(final Graphics graphics) {
        for (int i = 0; i < this.party.unitActive.length; ++i) {
            if (this.party.unitActive[i] && this.partyIndex == i) {
                this.drawEquipSlots(graphics, this.party.units[i]);
            }
        }
    }

    /**
     * One 25-pixel row per slot: a black 23×23 box, the item icon when the slot is not empty, and
     * the slot label from GameData.slotLabels.
     */
    private void drawEquipSlots(final Graphics graphics, final PlayerState playerState) {
        graphics.setColor(0);
        // tableBackground is drawn first so the selected slot's row sits on the highlight, for
        // example y 105 for slotIndex 1.
        graphics.drawImage(this.tableBackground, 60, 80 + this.slotIndex * 25, 20);
        for (int i = 0; i < playerState.equipmentIds.length; ++i) {
            graphics.fillRect(49, 80 + i * 25, 23, 23);
            // An id below 0 marks an empty slot. handleActionMenu stores −1 when a piece is taken
            // off.
            if (playerState.equipmentIds[i] >= 0) {
                graphics.drawImage(ImageCache.get(4, GameData.equipDefs[playerState.equipmentIds[i]].iconId), 50, 80 + i * 25, 20);
            }
            graphics.drawString(GameData.slotLabels[i], 100, 81 + i * 25, 20);
        }
    }

    private void drawRewardIfAny(final Graphics graphics) {
        if (this.showingReward) {
            this.messageBox.draw(graphics);
        }
    }

    /**
     * Item page: gold, the item list and the scroll arrows. outerArrow and innerArrow each hold
     * two frames stacked vertically, and a clip rectangle picks one frame.
     */
    private void drawItemPage(final Graphics graphics) {
        if (FightCanvas.verifyCheck2()) {
            return;
        }
        graphics.drawImage(this.goldIcon, 110, 6, 20);
        // Gold is drawn with the digit image goldDigits and anchored TOP|RIGHT (24) at x 171, so
        // longer numbers grow to the left.
        GameUtil.drawImageNumber(graphics, this.goldDigits, this.party.gold, 171, 6, 24, 0);
        this.itemList.paint(graphics, 50, 80, this.tableBackground);
        // The clip shows only the top 12 rows of outerArrow, its upper frame, at (102, 67).
        graphics.setClip(102, 67, 13, 12);
        graphics.drawImage(this.outerArrow, 102, 67, 20);
        // The image is drawn at y 168 but clipped from y 180, so rows 12 to 23 of the image show,
        // which is its lower frame.
        graphics.setClip(102, 180, 13, 12);
        graphics.drawImage(this.outerArrow, 102, 168, 20);
        // The up arrow lights only when rows are scrolled out above, meaning topIndex is greater
        // than 0.
        if (this.itemList.topIndex > 0) {
            graphics.setClip(105, 71, 7, 4);
            graphics.drawImage(this.innerArrow, 105, 71, 20);
        }
        // The down arrow lights only when rows remain below the visible window. For example,
        // topIndex 2 with 4 visible rows and 7 items gives 6 < 7, so it lights.
        if (this.itemList.topIndex + this.itemList.visibleRows < this.itemList.items.size) {
            graphics.setClip(105, 184, 7, 4);
            graphics.drawImage(this.innerArrow, 105, 180, 20);
        }
        // The clip is set back to the full 176×208 screen so later drawing is not cut to the last
        // arrow box.
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Header arrows for switching members. Each arrow image holds two frames side by side, and
     * clipping picks the left or right half.
     */
    private void drawPageArrows(final Graphics graphics) {
        if (FightCanvas.verifyCheck2()) {
            return;
        }
        // outerArrow2 is drawn at x 110 with a 12-pixel clip, which shows its left frame. The
        // second copy is drawn at 150 but clipped from 162, so its right frame at columns 12 to 23
        // shows.
        graphics.setClip(110, 6, 12, 13);
        graphics.drawImage(this.outerArrow2, 110, 6, 20);
        graphics.setClip(162, 6, 12, 13);
        graphics.drawImage(this.outerArrow2, 150, 6, 20);
        if (this.mode != 0) {
            // The inner arrows show only if a member exists in that direction and arrowBlink is
            // past 10. The next comparison cycles arrowBlink through 0 to 16, so the arrows light
            // on 6 of every 17 renders.
            if (this.partyIndex > 0 && this.arrowBlink > 10) {
                graphics.setClip(113, 9, 4, 7);
                graphics.drawImage(this.innerArrow2, 113, 9, 20);
            }
            if (this.partyIndex < this.party.units.length - 1 && this.arrowBlink > 10) {
                graphics.setClip(167, 9, 4, 7);
                graphics.drawImage(this.innerArrow2, 163, 9, 20);
            }
            if (this.arrowBlink++ > 15) {
                this.arrowBlink = 0;
            }
        }
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Draws the two soft-key captions in white (16777215) through TextPainter.
     */
    private static void drawSoftKeys(final Graphics graphics, final String s, final String s2) {
        TextPainter.drawSoftKeys(graphics, s, s2, 16777215);
    }

    /**
     * Status page for partyIndex: level, two current/maximum pairs, two display stats and
     * experience. Rows are spaced 16 pixels apart and right-aligned at x 166.
     */
    private void drawStatusPage(final Graphics graphics) {
        if (FightCanvas.verifyCheck2()) {
            return;
        }
        this.drawPlayerHeader(graphics);
        graphics.drawImage(this.playerStatePanel, 50, 84, 20);
        GameUtil.drawImageNumber(graphics, this.digits0, this.party.units[this.partyIndex].level, 166, 87, 24, 0);
        // Stats 0 and 1 are drawn as baseStats over computeStats with the semiBar separator. They
        // land at y 103 and 119, under the level at y 87.
        for (int i = 0; i < 2; ++i) {
            GameUtil.drawNumberWithIcon(graphics, this.digits0, this.semiBar, this.party.units[this.partyIndex].baseStats[i], this.party.units[this.partyIndex].computeStats()[i], 166, 87 + (i + 1) * 16, 24, 0);
        }
        // Stats 2 and 3 come from computeDisplayStats instead and are drawn at y 135 and 151.
        GameUtil.drawImageNumber(graphics, this.digits0, this.party.units[this.partyIndex].computeDisplayStats()[2], 166, 135, 24, 0);
        GameUtil.drawImageNumber(graphics, this.digits0, this.party.units[this.partyIndex].computeDisplayStats()[3], 166, 151, 24, 0);
        // Experience is shown against levelUpExp[level − 1], so level must be at least 1.
        GameUtil.drawNumberWithIcon(graphics, this.digits0, this.semiBar, this.party.units[this.partyIndex].experience, GameData.heroDefs[this.party.units[this.partyIndex].unitIndex].levelUpExp[this.party.units[this.partyIndex].level - 1], 166, 167, 24, 0);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Preview of the highlighted entry on the main page, which shows in the body what confirming
     * will open. Entries 5 and 6 show only the soft keys, and entry 7 shows only the soft keys
     * through the shared line at the end.
     */
    private void drawMainPage(final Graphics graphics) {
        if (FightCanvas.verifyCheck2()) {
            return;
        }
        // menuIndex values 1 to 7 match the cases. The default only returns, so out-of-range
        // values draw nothing.
        switch ((int)this.menuIndex) {
            case 1: {
                this.drawStatusPage(graphics);
                break;
            }
            case 2: {
                graphics.drawImage(this.goldIcon, 110, 6, 20);
                GameUtil.drawImageNumber(graphics, this.goldDigits, this.party.gold, 171, 6, 24, 0);
                this.itemList.paint(graphics, 50, 80, this.tableBackground);
                break;
            }
            case 3: {
                this.drawSelectedPlayer(graphics);
                break;
            }
            case 4: {
                this.drawSkillList(graphics);
                break;
            }
            case 5: {
                drawSoftKeys(graphics, "确定", "返回");
                return;
            }
            case 6: {
                drawSoftKeys(graphics, "确定", "返回");
                return;
            }
            case 7: {
                break;
            }
            default: {
                return;
            }
        }
        drawSoftKeys(graphics, "确定", "返回");
    }

    /**
     * Runs once per tick. Music state is re-applied every time, then the handler for the current
     * mode runs.
     */
    public final void update() {
        // This runs on every update before the mode dispatch. SaveData.inventory resumes at its
        // volume while musicEnabled is set, and pauses otherwise.
        if (SaveData.musicEnabled) {
            SaveData.inventory.resume(SaveData.inventory.volume);
        }
        else {
            SaveData.inventory.pause();
        }
        switch (this.mode) {
            case 0: {
                this.handleMainMenu();
                return;
            }
            case 1: {
                this.navigateParty();
                return;
            }
            case 2: {
                this.handleItemMenu();
                return;
            }
            case 3: {
                this.handleEquipInfoInput();
                return;
            }
            case 4: {
                this.handleSkillSelect();
                return;
            }
            case 5: {
                this.handleSoundSettings();
                return;
            }
            case 6: {
                this.handleRecordSelect();
                return;
            }
            case 7: {
                return;
            }
            case 10: {
                this.handleItemRewards();
                return;
            }
            case 11: {
                this.handleEquipInput();
                return;
            }
            case 12: {
                this.handleItemUse();
                return;
            }
            case 14: {
                this.handleMagicInput();
                return;
            }
            case 15: {
                this.handleRewardQueue();
                return;
            }
            case 16: {
                this.handleConfirmOverwrite();
                return;
            }
            case 17: {
                this.saveRecord();
                return;
            }
            case 18: {
                this.updateMessage();
                return;
            }
            case 19: {
                this.handleDialogInput();
                return;
            }
            // Mode 20 falls through into the empty default, which has the same effect as
            // returning.
            case 20: {
                this.handleActionMenu();
            }
            default: {
            }
        }
    }

    /**
     * Mode 1. The 4112 and 8256 masks step partyIndex back and forward with wrap-around, and the
     * inner loops skip inactive members. The 65536 mask resets to member 0 and returns to the main
     * menu.
     */
    private void navigateParty() {
        if (Input.releaseKey(4112)) {
            // With 4 units, index 0 steps to −1 and wraps to 3. If unit 3 is inactive, the loop
            // goes on to 2.
            --this.partyIndex;
            if (this.partyIndex < 0) {
                this.partyIndex = this.party.units.length - 1;
            }
            // The wrap loop ends only when it reaches an active member, so at least one entry of
            // unitActive must be true.
            while (!this.party.unitActive[this.partyIndex]) {
                --this.partyIndex;
                if (this.partyIndex < 0) {
                    this.partyIndex = this.party.units.length - 1;
                }
            }
        }
        else if (Input.releaseKey(8256)) {
            ++this.partyIndex;
            if (this.partyIndex > this.party.units.length - 1) {
                this.partyIndex = 0;
            }
            while (!this.party.unitActive[this.partyIndex]) {
                ++this.partyIndex;
                if (this.partyIndex > this.party.units.length - 1) {
                    this.partyIndex = 0;
                }
            }
        }
        if (Input.releaseKey(65536)) {
            this.partyIndex = 0;
            this.setMode((byte)0);
        }
    }

    /**
     * Mode 19: any held key leaves the warning and returns to choosing a target (mode 14).
     */
    private void handleDialogInput() {
        if (FightCanvas.verifyCheck2()) {
            return;
        }
        if (Input.heldKeys != 0) {
            this.setMode((byte)14);
        }
    }

    /**
     * Mode 5. The 4112 and 8256 masks only move the pending choice in soundOn. The 49184 mask
     * commits it to SaveData.musicEnabled, and 65536 leaves without committing.
     */
    private void handleSoundSettings() {
        if (Input.isPressed(4112)) {
            this.soundOn = true;
        }
        if (Input.isPressed(8256)) {
            this.soundOn = false;
        }
        if (Input.isPressed(65536)) {
            this.setMode((byte)0);
        }
        // This check runs after the 65536 one, so a tick where both are reported still commits the
        // choice before leaving.
        if (Input.isPressed(49184)) {
            SaveData.musicEnabled = this.soundOn;
            this.setMode((byte)0);
        }
    }

    /**
     * Mode 18 shows the message about a fixed slot, then returns to the equipment page (mode 3).
     */
    private void updateMessage() {
        if (FightCanvas.verifyCheck0()) {
            return;
        }
        // Keys are cleared every tick while the message shows, so a press during it is not passed
        // on to mode 3.
        Input.clearKeys();
        this.messageBox.update();
        // Post-increment: the message closes on the tick where rewardTimer already exceeds 30 and
        // the MessageBox reports done.
        if (this.rewardTimer++ > 30 && this.messageBox.done) {
            this.setMode((byte)3);
        }
    }

    /**
     * Mode 17 saves on its first update. stampRecordTime writes the slot's time fields and calls
     * SaveData.saveRecords() before SaveData.saveSlot writes the slot, and then control returns to
     * the slot list.
     */
    private void saveRecord() {
        this.stampRecordTime();
        SaveData.saveSlot(this.recordIndex);
        this.setMode((byte)6);
    }

    /**
     * Stamps the current slot with the date and time in the Asia/Shanghai zone, marks it used, and
     * saves the records. showRecordInfo later shows these fields.
     */
    private void stampRecordTime() {
        final Calendar instance = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        // These are Calendar field constants: 1 YEAR, 2 MONTH, 5 DAY_OF_MONTH, 11 HOUR_OF_DAY, 12
        // MINUTE. MONTH is zero-based, so January 0 becomes 1.
        SaveData.saveSlots[this.recordIndex].year = instance.get(1);
        SaveData.saveSlots[this.recordIndex].month = instance.get(2) + 1;
        SaveData.saveSlots[this.recordIndex].day = instance.get(5);
        SaveData.saveSlots[this.recordIndex].hour = instance.get(11);
        SaveData.saveSlots[this.recordIndex].minute = instance.get(12);
        // used is what handleRecordSelect checks to decide whether to ask before overwriting.
        SaveData.saveSlots[this.recordIndex].used = true;
        SaveData.saveRecords();
    }

    /**
     * Mode 16: the 32768 mask goes on to saving (mode 17), and 65536 cancels back to the slot
     * list.
     */
    private void handleConfirmOverwrite() {
        if (Input.releaseKey(32768)) {
            this.setMode((byte)17);
        }
        if (Input.releaseKey(65536)) {
            this.setMode((byte)6);
        }
    }

    /**
     * Mode 6. The 2304 and 1028 masks move recordIndex forward and back, refreshing the info text
     * each time. Confirming an empty slot saves at once, while a used slot first asks in mode 16.
     */
    private void handleRecordSelect() {
        if (Input.releaseKey(2304)) {
            ++this.recordIndex;
            // The bound is fixed at 3, so slots 0 to 3 are reachable whatever the length of
            // saveSlots.
            if (this.recordIndex > 3) {
                this.recordIndex = 0;
            }
            this.showRecordInfo();
        }
        if (Input.releaseKey(1028)) {
            --this.recordIndex;
            if (this.recordIndex < 0) {
                this.recordIndex = 3;
            }
            this.showRecordInfo();
        }
        if (Input.releaseKey(49184)) {
            if (SaveData.saveSlots[this.recordIndex].used) {
                this.setMode((byte)16);
            }
            else {
                this.setMode((byte)17);
            }
        }
        if (Input.releaseKey(65536)) {
            this.setMode((byte)0);
        }
    }

    /**
     * Mode 15 shows one message per member in pendingRewards, in the order applySkillTo added
     * them. When the queue is empty and the last message has closed, it returns to mode 14.
     */
    private void handleRewardQueue() {
        if (this.pendingRewards.size() > 0) {
            if (!this.showingReward) {
                final int intValue = (int)this.pendingRewards.firstElement();
                // A new MessageBox is built for each positive cost other than index 1. Each one
                // replaces the last, so the message that stays is the one for the highest such
                // index.
                for (int i = 0; i < GameData.skillDefs[(int) this.skillIndexes.elementAt(this.skillCursor)].costs.length; ++i) {
                    if (GameData.skillDefs[(int) this.skillIndexes.elementAt(this.skillCursor)].costs[i] > 0 && i != 1) {
                        this.messageBox = new MessageBox(new StringBuffer().append("/C[ff00]").append(GameData.heroDefs[intValue].name).append("/C[ffffff]得到了/C[ff0000]").append(GameData.skillDefs[(int) this.skillIndexes.elementAt(this.skillCursor)].costs[i]).append("/C[000000]点/C[00ff00]").append(GameData.statNames[i]).toString(), 176, 20);
                    }
                }
                // The entry is removed as soon as its message is built. The queue then shows what
                // is still waiting, and the next entry is taken only after showingReward clears.
                this.pendingRewards.removeElementAt(0);
                this.showingReward = true;
            }
        }
        else if (!this.showingReward) {
            // rewardTimer is reset on leaving as well, so the next message mode starts counting
            // from 0.
            this.setMode((byte)14);
            this.rewardTimer = 0;
        }
        // While a message shows, keys are cleared and the box is updated. It closes after more
        // than 30 updates once the MessageBox reports done.
        if (this.showingReward) {
            Input.clearKeys();
            this.messageBox.update();
            ++this.rewardTimer;
            if (this.messageBox.done && this.rewardTimer > 30) {
                this.showingReward = false;
                this.rewardTimer = 0;
            }
        }
    }

    /**
     * Mode 14. The 8256 and 4112 masks move memberIndex over active members. Confirming casts the
     * selected skill if the caster can pay its costs[1], otherwise it opens the warning (mode 19).
     * The 65536 mask goes back to the skill list (mode 4).
     */
    private void handleMagicInput() {
        if (Input.releaseKey(8256)) {
            ++this.memberIndex;
            if (this.memberIndex > this.party.units.length - 1) {
                this.memberIndex = 0;
            }
            while (!this.party.unitActive[this.memberIndex]) {
                ++this.memberIndex;
                if (this.memberIndex > this.party.units.length - 1) {
                    this.memberIndex = 0;
                }
            }
        }
        if (Input.releaseKey(4112)) {
            --this.memberIndex;
            if (this.memberIndex < 0) {
                this.memberIndex = this.party.units.length - 1;
            }
            while (!this.party.unitActive[this.memberIndex]) {
                --this.memberIndex;
                if (this.memberIndex < 0) {
                    this.memberIndex = this.party.units.length - 1;
                }
            }
        }
        if (Input.releaseKey(49184)) {
            // Only skills whose high nibble is 0x10 or 0x30 can be cast here. The low nibble then
            // selects one target (2) or every active member (3), and other values do nothing.
            if ((GameData.skillDefs[(int) this.skillIndexes.elementAt(this.skillCursor)].category & 0xF0) == 0x10 || (GameData.skillDefs[(int) this.skillIndexes.elementAt(this.skillCursor)].category & 0xF0) == 0x30) {
                switch (GameData.skillDefs[(int) this.skillIndexes.elementAt(this.skillCursor)].category & 0xF) {
                    case 2: {
                        // The cost is checked against the caster (partyIndex), not the target. For
                        // example, costs[1] 12 with baseStats[1] 10 leads to mode 19.
                        if (GameData.skillDefs[(int) this.skillIndexes.elementAt(this.skillCursor)].costs[1] <= this.party.units[this.partyIndex].baseStats[1]) {
                            System.out.println(new StringBuffer().append("使用前skill_index0=").append(this.skillCursor).toString());
                            final int[] baseStats = this.party.units[this.partyIndex].baseStats;
                            final int n = 1;
                            // The cost is taken before the effects are applied, so a caster who
                            // also targets themselves is clamped after paying.
                            baseStats[n] -= GameData.skillDefs[(int) this.skillIndexes.elementAt(this.skillCursor)].costs[1];
                            // A fresh queue, so only targets of this cast get messages in mode 15.
                            this.pendingRewards = new Vector();
                            System.out.println(new StringBuffer().append("使用前skill_index=").append(this.skillCursor).toString());
                            this.applySkillTo(this.memberIndex);
                            this.setMode((byte)15);
                            break;
                        }
                        this.setMode((byte)19);
                        break;
                    }
                    case 3: {
                        if (GameData.skillDefs[(int) this.skillIndexes.elementAt(this.skillCursor)].costs[1] <= this.party.units[this.partyIndex].baseStats[1]) {
                            final int[] baseStats2 = this.party.units[this.partyIndex].baseStats;
                            final int n2 = 1;
                            baseStats2[n2] -= GameData.skillDefs[(int) this.skillIndexes.elementAt(this.skillCursor)].costs[1];
                            this.pendingRewards = new Vector();
                            // Every active member gets the skill. Each is queued in turn, so mode
                            // 15 shows one message per member.
                            for (int i = 0; i < this.party.unitActive.length; ++i) {
                                if (this.party.unitActive[i]) {
                                    this.applySkillTo(i);
                                }
                            }
                            this.setMode((byte)15);
                            break;
                        }
                        this.setMode((byte)19);
                        break;
                    }
                }
            }
            // Keys are cleared after a confirm so the same press does not act again in the next
            // mode.
            Input.clearKeys();
        }
        // setMode(4) rebuilds the skill list for partyIndex, which also puts the info text back.
        if (Input.releaseKey(65536)) {
            this.setMode((byte)4);
        }
    }

    /**
     * Adds the selected skill's costs to member n's baseStats, except index 1, and queues n for a
     * reward message. Each stat is then capped at its computeStats() value.
     */
    private void applySkillTo(final int n) {
        this.pendingRewards.addElement(new Integer(n));
        final int[] baseStats = this.party.units[n].baseStats;
        final int[] costs = GameData.skillDefs[(int)this.skillIndexes.elementAt(this.skillCursor)].costs;
        for (int i = 0; i < baseStats.length; ++i) {
            // Index 1 is the skill's own cost and is not granted to the target
            if (i != 1) {
                final int[] array = baseStats;
                final int n2 = i;
                array[n2] += costs[i];
            }
            // The cap applies to every index, including 1. For example, base 80 plus 30 against a
            // cap of 100 gives 110, which is cut to 100.
            if (this.party.units[n].baseStats[i] > this.party.units[n].computeStats()[i]) {
                baseStats[i] = this.party.units[n].computeStats()[i];
            }
        }
    }

    /**
     * Mode 12. The 8256 and 4112 masks move memberIndex over active members, and confirming
     * applies a single-target item to that member. 65536 or 4112 returns to the item page, so the
     * 4112 press that moves back also leaves this mode in the same tick.
     */
    private void handleItemUse() {
        if (Input.releaseKey(8256)) {
            ++this.memberIndex;
            if (this.memberIndex > this.party.units.length - 1) {
                this.memberIndex = 0;
            }
            while (!this.party.unitActive[this.memberIndex]) {
                ++this.memberIndex;
                if (this.memberIndex > this.party.units.length - 1) {
                    this.memberIndex = 0;
                }
            }
        }
        if (Input.releaseKey(4112)) {
            --this.memberIndex;
            if (this.memberIndex < 0) {
                this.memberIndex = this.party.units.length - 1;
            }
            while (!this.party.unitActive[this.memberIndex]) {
                --this.memberIndex;
                if (this.memberIndex < 0) {
                    this.memberIndex = this.party.units.length - 1;
                }
            }
        }
        // Only items whose high nibble is 16 (0x10) or 48 (0x30) and whose low nibble is 2 are
        // used here. Items with low nibble 3 never reach this mode, because handleItemMenu applies
        // them to everyone at once.
        if (Input.releaseKey(49184) && ((GameData.itemDefs[(int)this.itemIndexes.elementAt(this.selectedItem)].category & 0xF0) == 16 || (GameData.itemDefs[(int)this.itemIndexes.elementAt(this.selectedItem)].category & 0xF0) == 48)) {
            switch ((int)(GameData.itemDefs[(int)this.itemIndexes.elementAt(this.selectedItem)].category & 0xF)) {
                case 2: {
                    // Only consumable items lose one from the stock. The list row stays until
                    // handleItemRewards rebuilds itemList.
                    if (GameData.itemDefs[(int)this.itemIndexes.elementAt(this.selectedItem)].consumable) {
                        final int[] itemStock = this.party.itemStock;
                        final int n = (int)this.itemIndexes.elementAt(this.selectedItem);
                        --itemStock[n];
                    }
                    this.pendingRewards = new Vector();
                    this.applyItemTo(this.memberIndex);
                    this.setMode((byte)10);
                    break;
                }
            }
        }
        // This runs after the confirm branch, so in the same tick as a confirm it can replace mode
        // 10 with mode 2.
        if (Input.releaseKey(65536) || Input.releaseKey(4112)) {
            this.setMode((byte)2);
        }
    }

    /**
     * Adds every entry of the selected item's effects to member n's baseStats, caps each at
     * computeStats(), and queues n for a reward message. effects needs at least as many entries as
     * baseStats.
     */
    private void applyItemTo(final int n) {
        this.pendingRewards.addElement(new Integer(n));
        final int[] baseStats = this.party.units[n].baseStats;
        final int[] effects = GameData.itemDefs[(int)this.itemIndexes.elementAt(this.selectedItem)].effects;
        for (int i = 0; i < baseStats.length; ++i) {
            final int[] array = baseStats;
            final int n2 = i;
            array[n2] += effects[i];
            // The cap is checked per index right after adding. For example, base 95 plus 20
            // against a cap of 100 gives 100.
            if (baseStats[i] > this.party.units[n].computeStats()[i]) {
                baseStats[i] = this.party.units[n].computeStats()[i];
            }
        }
    }

    /**
     * Mode 4. The 8256 and 4112 masks switch member and rebuild that member's skill list. The 2304
     * and 1028 masks move through the skills and update the info text. Confirming a castable skill
     * opens target choice (mode 14).
     */
    private void handleSkillSelect() {
        if (Input.releaseKey(65536)) {
            this.setMode((byte)0);
        }
        if (Input.releaseKey(8256)) {
            ++this.partyIndex;
            if (this.partyIndex > this.party.units.length - 1) {
                this.partyIndex = 0;
            }
            while (!this.party.unitActive[this.partyIndex]) {
                ++this.partyIndex;
                if (this.partyIndex > this.party.units.length - 1) {
                    this.partyIndex = 0;
                }
            }
            // A new member means a new list, so the cursor goes back to row 0 to match the new
            // panel.
            this.buildSkillList(this.partyIndex);
            this.skillCursor = 0;
        }
        if (Input.releaseKey(4112)) {
            --this.partyIndex;
            if (this.partyIndex < 0) {
                this.partyIndex = this.party.units.length - 1;
            }
            while (!this.party.unitActive[this.partyIndex]) {
                --this.partyIndex;
                if (this.partyIndex < 0) {
                    this.partyIndex = this.party.units.length - 1;
                }
            }
            this.buildSkillList(this.partyIndex);
            this.skillCursor = 0;
        }
        // With no skills there is nothing to scroll or cast, and leaving still works because 65536
        // was checked first.
        if (this.skillIndexes.size() <= 0) {
            return;
        }
        // skillCursor copies the panel's selected row after each move, so later lookups through
        // skillIndexes use the row on screen.
        if (Input.releaseKey(2304)) {
            this.skillList.moveDown();
            this.infoBox.setText(GameData.skillDefs[(int)this.skillIndexes.elementAt(this.skillList.selected)].description + "  ");
            this.infoTitle = GameData.skillDefs[(int)this.skillIndexes.elementAt(this.skillList.selected)].name;
            this.skillCursor = this.skillList.selected;
        }
        if (Input.releaseKey(1028)) {
            this.skillList.moveUp();
            this.infoBox.setText(GameData.skillDefs[(int)this.skillIndexes.elementAt(this.skillList.selected)].description + "  ");
            this.infoTitle = GameData.skillDefs[(int)this.skillIndexes.elementAt(this.skillList.selected)].name;
            this.skillCursor = this.skillList.selected;
        }
        // Skills with low nibble 2 (one target) and 3 (all members) both go to mode 14.
        // handleMagicInput then uses the low nibble to decide who gets it.
        if (Input.releaseKey(49184)) {
            this.skillCursor = this.skillList.selected;
            System.out.println(GameData.skillDefs[(int)this.skillIndexes.elementAt(this.skillCursor)].name);
            if ((GameData.skillDefs[(int) this.skillIndexes.elementAt(this.skillCursor)].category & 0xF0) == 16 || (GameData.skillDefs[(int) this.skillIndexes.elementAt(this.skillCursor)].category & 0xF0) == 48) {
                switch (GameData.skillDefs[(int) this.skillIndexes.elementAt(this.skillCursor)].category & 0xF) {
                    case 2: {
                        this.setMode((byte)14);
                        return;
                    }
                    case 3: {
                        this.setMode((byte)14);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Rebuilds skillList and skillIndexes from member n's skillIds, with rows of name and
     * costs[1], the cost drawn with digits1. The info area then previews the first skill, or shows
     * "no skills" text.
     */
    private void buildSkillList(final int n) {
        this.skillList = new ScrollPanel(100, 115);
        this.skillIndexes = new Vector();
        this.skillList.setRowHeight(20);
        this.skillList.columnAlign = new int[] { 36, 40 };
        this.skillList.setColumnTypes(new int[] { 0, 2 });
        this.skillList.setColumnWidths(new int[] { 75, 20 });
        // skillIndexes stores the same ids as skillIds in the same order, keeping each row tied to
        // its skillDefs entry.
        for (int i = 0; i < this.party.units[n].skillIds.size; ++i) {
            final int intValue = (int)this.party.units[n].skillIds.get(i);
            this.skillIndexes.addElement(this.party.units[n].skillIds.get(i));
            final Row row = new Row(2);
            final String name = GameData.skillDefs[intValue].name;
            final int value = GameData.skillDefs[intValue].costs[1];
            row.setValue(0, name);
            row.setValueWithImage(1, new Integer(value), this.digits1);
            this.skillList.addRow(row);
        }
        if (this.skillIndexes.size() > 0) {
            this.infoBox.setText(GameData.skillDefs[(int)this.skillIndexes.firstElement()].description + "  ");
            this.infoTitle = GameData.skillDefs[(int)this.skillIndexes.firstElement()].name;
        }
        else {
            this.infoTitle = "没有技能";
            this.infoBox.setText("");
        }
    }

    /**
     * Mode 20: each branch returns, so at most one key is handled per tick. The 65536 mask goes
     * back to the slot page (mode 3), and the 4112 and 8256 masks set actionCursor.
     */
    private void handleActionMenu() {
        if (Input.releaseKey(65536)) {
            this.setMode((byte)3);
            return;
        }
        if (Input.releaseKey(4112)) {
            this.actionCursor = 0;
            return;
        }
        if (Input.releaseKey(8256)) {
            this.actionCursor = 1;
            return;
        }
        // Taking off (choice 1) returns the worn id to equipStock before the slot is set to −1,
        // which keeps owned-piece counts intact. An already empty slot changes nothing in the
        // stock.
        if (Input.releaseKey(49184)) {
            switch (this.actionCursor) {
                case 0: {
                    // The choice list is keyed by the member's unitIndex, because the allowed
                    // ids come from heroDefs.
                    this.buildEquipList(this.party.units[this.partyIndex].unitIndex, this.slotIndex);
                    this.showEquipInfo();
                    this.setMode((byte)11);
                    return;
                }
                case 1: {
                    // Take off the equipment in the selected slot and return it to the stock
                    if (this.party.units[this.partyIndex].equipmentIds[this.slotIndex] >= 0) {
                        this.party.equipStock[this.party.units[this.partyIndex].equipmentIds[this.slotIndex]]++;
                    }
                    this.party.units[this.partyIndex].equipmentIds[this.slotIndex] = -1;
                    this.buildEquipList(this.partyIndex, this.slotIndex);
                    this.actionCursor = 0;
                    // Bonuses are recalculated after the slot is cleared so that computeStats
                    // reflects the piece that was removed.
                    this.party.units[this.partyIndex].recalculateBonuses();
                    this.setMode((byte)3);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Mode 11. 65536 goes back to the slot page, the 2304 and 1028 masks move through the choices,
     * and confirming equips the chosen piece unless the slot is fixed, in which case it opens mode
     * 18.
     */
    private void handleEquipInput() {
        if (Input.releaseKey(65536)) {
            this.setMode((byte)3);
        }
        // An empty choice list allows only leaving, so equipIndexes.elementAt is never called with
        // no elements.
        if (this.equipIndexes.size() <= 0) {
            return;
        }
        if (Input.releaseKey(2304)) {
            this.equipList.moveDown();
            this.infoTitle = GameData.equipDefs[(int)this.equipIndexes.elementAt(this.equipList.selected)].name;
            this.infoBox.setText(GameData.equipDefs[(int)this.equipIndexes.elementAt(this.equipList.selected)].description + "  ");
            this.equipCursor = this.equipList.selected;
        }
        if (Input.releaseKey(1028)) {
            this.equipList.moveUp();
            this.infoTitle = GameData.equipDefs[(int)this.equipIndexes.elementAt(this.equipList.selected)].name;
            this.infoBox.setText(GameData.equipDefs[(int)this.equipIndexes.elementAt(this.equipList.selected)].description + "  ");
            this.equipCursor = this.equipList.selected;
        }
        if (Input.releaseKey(49184)) {
            // A fixed slot cannot be changed. The MessageBox is created right after the mode
            // switch, and updateMessage drives it from the next tick.
            if (GameData.heroDefs[this.partyIndex].fixedSlots[this.slotIndex]) {
                this.setMode((byte)18);
                this.messageBox = new MessageBox("/C[ff0000]装备固定不可更换!", 176, 20);
                return;
            }
            // The id is read through equipCursor, which copies the panel's selected row after each
            // move.
            final int intValue = (int)this.equipIndexes.elementAt(this.equipCursor);
            // Return the previously worn piece to the stock before equipping the new one
            if (this.party.units[this.partyIndex].equipmentIds[this.slotIndex] >= 0) {
                this.party.equipStock[this.party.units[this.partyIndex].equipmentIds[this.slotIndex]]++;
            }
            // equipStock[id] counts pieces not being worn. The old piece goes back and the new one
            // is taken, so the total is kept. For example, swapping id 5 for id 7 makes
            // equipStock[5] +1 and equipStock[7] −1.
            this.party.equipStock[intValue]--;
            this.party.units[this.partyIndex].equipmentIds[this.slotIndex] = intValue;
            // Bonuses are recalculated after the new id is stored so that derived stats include
            // it.
            this.party.units[this.partyIndex].recalculateBonuses();
            // The list is rebuilt because counts changed. The taken piece may drop out of it, and
            // the returned one may appear in it.
            this.buildEquipList(this.party.units[this.partyIndex].unitIndex, this.slotIndex);
            this.setMode((byte)3);
        }
    }

    /**
     * Mode 3. The 8256 and 4112 masks switch member, and the 2304 and 1028 masks move slotIndex
     * between 0 and 3. Each move refreshes the info text for the worn piece. Confirming opens the
     * action menu (mode 20).
     */
    private void handleEquipInfoInput() {
        if (Input.releaseKey(65536)) {
            // Leaving resets partyIndex and equipCursor, so the page opens on member 0 next time.
            // slotIndex is kept.
            this.partyIndex = 0;
            this.equipCursor = 0;
            this.setMode((byte)0);
        }
        if (Input.releaseKey(8256)) {
            ++this.partyIndex;
            if (this.partyIndex > this.party.units.length - 1) {
                this.partyIndex = 0;
            }
            while (!this.party.unitActive[this.partyIndex]) {
                ++this.partyIndex;
                if (this.partyIndex > this.party.units.length - 1) {
                    this.partyIndex = 0;
                }
            }
            this.showEquipInfo();
        }
        if (Input.releaseKey(4112)) {
            --this.partyIndex;
            if (this.partyIndex < 0) {
                this.partyIndex = this.party.units.length - 1;
            }
            while (!this.party.unitActive[this.partyIndex]) {
                --this.partyIndex;
                if (this.partyIndex < 0) {
                    this.partyIndex = this.party.units.length - 1;
                }
            }
            this.showEquipInfo();
        }
        if (Input.releaseKey(2304)) {
            ++this.slotIndex;
            if (this.slotIndex > 3) {
                this.slotIndex = 0;
            }
            this.showEquipInfo();
        }
        if (Input.releaseKey(1028)) {
            --this.slotIndex;
            if (this.slotIndex < 0) {
                this.slotIndex = 3;
            }
            this.showEquipInfo();
        }
        if (Input.releaseKey(49184)) {
            this.setMode((byte)20);
        }
    }

    /**
     * Mode 10 shows one message per member in pendingRewards, listing each positive effect of the
     * used item. After the last message it rebuilds the item list and returns to mode 2.
     */
    private void handleItemRewards() {
        if (this.pendingRewards.size() > 0) {
            if (!this.showingReward) {
                final int intValue = (int)this.pendingRewards.firstElement();
                // Every raised stat goes into the one message, e.g. "得到了40点生命 20点法力".
                final StringBuffer text = new StringBuffer().append("/C[ff00]").append(GameData.heroDefs[intValue].name).append("/C[000000]得到了");
                // Only positive effects are listed. Each part is followed by a space so that
                // several stats read as one line.
                for (int i = 0; i < GameData.itemDefs[(int)this.itemIndexes.elementAt(this.selectedItem)].effects.length; ++i) {
                    if (GameData.itemDefs[(int)this.itemIndexes.elementAt(this.selectedItem)].effects[i] > 0) {
                        text.append("/C[ff0000]").append(GameData.itemDefs[(int)this.itemIndexes.elementAt(this.selectedItem)].effects[i]).append("/C[000000]点/C[00ff00]").append(GameData.statNames[i]).append(' ');
                    }
                }
                this.messageBox = new MessageBox(text.toString(), 176, 20);
                this.pendingRewards.removeElementAt(0);
                this.showingReward = true;
            }
        }
        else if (!this.showingReward) {
            // setMode(2) fills the info text from the old itemIndexes, and then the list is
            // rebuilt so that used-up items drop out. selectedItem goes back to row 0 to match the
            // new list.
            this.setMode((byte)2);
            this.buildItemList();
            this.selectedItem = 0;
            this.rewardTimer = 0;
        }
        if (this.showingReward) {
            Input.clearKeys();
            this.messageBox.update();
            ++this.rewardTimer;
            if (this.messageBox.done && this.rewardTimer > 30) {
                this.showingReward = false;
                this.rewardTimer = 0;
            }
        }
    }

    /**
     * Mode 2. 65536 resets the selection and returns to the main menu, the 2304 and 1028 masks
     * move through items, and confirming uses the selected item. Low nibble 2 opens target choice
     * (mode 12), and low nibble 3 applies the item to every active member at once (mode 10).
     */
    private void handleItemMenu() {
        if (Input.releaseKey(65536)) {
            this.itemList.resetSelection();
            this.selectedItem = 0;
            this.setMode((byte)0);
        }
        // With no items, only leaving is handled, which keeps itemIndexes.elementAt out of an
        // empty vector.
        if (this.itemIndexes.size() <= 0) {
            return;
        }
        if (Input.releaseKey(2304)) {
            this.itemList.moveDown();
            this.showItemChangeInfo();
            this.selectedItem = this.itemList.selected;
        }
        if (Input.releaseKey(1028)) {
            this.itemList.moveUp();
            this.showItemChangeInfo();
            this.selectedItem = this.itemList.selected;
        }
        if (Input.releaseKey(49184)) {
            this.selectedItem = this.itemList.selected;
            if ((GameData.itemDefs[(int)this.itemIndexes.elementAt(this.selectedItem)].category & 0xF0) == 16 || (GameData.itemDefs[(int)this.itemIndexes.elementAt(this.selectedItem)].category & 0xF0) == 48) {
                switch ((int)(GameData.itemDefs[(int)this.itemIndexes.elementAt(this.selectedItem)].category & 0xF)) {
                    case 2: {
                        this.setMode((byte)12);
                        return;
                    }
                    case 3: {
                        // The stock is decremented once for the whole use, not once per member,
                        // even though every active member gets the effects.
                        if (GameData.itemDefs[(int)this.itemIndexes.elementAt(this.selectedItem)].consumable) {
                            final int[] itemStock = this.party.itemStock;
                            final int n = (int)this.itemIndexes.elementAt(this.selectedItem);
                            --itemStock[n];
                        }
                        this.pendingRewards = new Vector();
                        for (int i = 0; i < this.party.unitActive.length; ++i) {
                            if (this.party.unitActive[i]) {
                                this.applyItemTo(i);
                            }
                        }
                        this.setMode((byte)10);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Mode 0. It advances the cursor blink, moves menuIndex with the 2304 and 1028 masks, opens
     * the selected page with 49184, and returns to the parent scene with 65536. The info text is
     * rewritten only when needsRedraw is set.
     */
    private void handleMainMenu() {
        // Post-increment: frameTimer counts 0 to 15 and resets when it reaches 15, so one blink
        // cycle lasts 16 updates.
        if (this.frameTimer++ >= 15) {
            this.frameTimer = 0;
        }
        ++this.animFrame;
        if (this.animFrame > this.animFrameMax) {
            this.animFrame = 0;
        }
        // Resetting frameTimer makes the cursor visible right away at its new entry.
        if (Input.releaseKey(2304)) {
            this.needsRedraw = true;
            this.frameTimer = 0;
            ++this.menuIndex;
            if (this.menuIndex > 7) {
                this.menuIndex = 1;
            }
        }
        if (Input.releaseKey(1028)) {
            this.needsRedraw = true;
            this.frameTimer = 0;
            --this.menuIndex;
            if (this.menuIndex < 1) {
                this.menuIndex = 7;
            }
        }
        if (Input.releaseKey(49184)) {
            this.confirmMainMenuSelection();
        }
        if (Input.releaseKey(65536)) {
            // Leaving the menu clears menuOpen and the SaveSnapshot cache before handing control
            // back to the parent scene.
            SaveData.menuOpen = false;
            SaveSnapshot.clearCache();
            SceneManager.setScene(this.parentScreen);
        }
        // The first update after the constructor also passes here, because needsRedraw starts
        // true. It replaces the text setMode(0) wrote with the title and help for entry 1.
        if (this.needsRedraw) {
            this.infoTitle = this.menuTitles[this.menuIndex - 1];
            switch (this.menuIndex) {
                case 1: {
                    this.infoBox.setText("显示人物状态");
                    break;
                }
                case 2: {
                    this.infoBox.setText("按确定键查看携带物品以及使用物品");
                    break;
                }
                case 3: {
                    this.infoBox.setText("按确定键查看携带装备以及更换装备");
                    break;
                }
                case 4: {
                    this.infoBox.setText("按确定键显示技能");
                    break;
                }
                case 5: {
                    this.infoBox.setText("对游戏进行相关的设置");
                    break;
                }
                case 6: {
                    this.infoBox.setText("按确定键进入存档界面");
                    break;
                }
                case 7: {
                    this.infoBox.setText("按确定键返回主菜单");
                    break;
                }
            }
            this.needsRedraw = false;
        }
    }

    /**
     * Opens the page matching menuIndex. Entries 1 to 6 map straight to modes 1 to 6. Entry 7
     * closes the game session and loads the title menu.
     */
    private void confirmMainMenuSelection() {
        if (FightCanvas.verifyCheck2()) {
            return;
        }
        switch (this.menuIndex) {
            case 1: {
                this.setMode((byte)1);
                return;
            }
            case 2: {
                this.setMode((byte)2);
                return;
            }
            case 3: {
                this.setMode((byte)3);
                return;
            }
            case 4: {
                this.setMode((byte)4);
                return;
            }
            case 5: {
                this.setMode((byte)5);
                return;
            }
            case 6: {
                this.setMode((byte)6);
                return;
            }
            case 7: {
                // Leaving for the title menu clears the menu flag, cached snapshots, images and
                // game data, and stops the audio, all before the new scene is set.
                SaveData.menuOpen = false;
                SaveSnapshot.clearCache();
                ImageCache.clear();
                GameData.reset();
                SaveData.inventory.pause();
                SaveData.inventory.stop();
                GameScreen.currentScreen = null;
                SceneManager.setScene(new LoadingScreen(new MenuScreen()));
                return;
            }
            default: {}
        }
    }

    /**
     * The only place mode is assigned. It resets frameTimer, then runs the preparation for the new
     * mode. Modes without a case keep whatever title and text were already shown.
     */
    private void setMode(final byte mode) {
        this.frameTimer = 0;
        this.mode = mode;
        // Mode 4 rebuilds the skill list here, so any path into mode 4 sees a fresh list for the
        // current partyIndex.
        switch (this.mode) {
            case 0: {
                this.showMoney();
                return;
            }
            case 1: {
                this.infoTitle = "操作说明";
                this.infoBox.setText("左右方向键切换人物");
                return;
            }
            case 2: {
                this.showItemInfo();
                return;
            }
            case 3: {
                this.showEquipInfo();
                return;
            }
            case 4: {
                this.buildSkillList(this.partyIndex);
                return;
            }
            case 5: {
                this.soundOn = SaveData.musicEnabled;
                return;
            }
            case 6: {
                this.showRecordInfo();
                return;
            }
            case 7: {
                return;
            }
            case 11: {
                this.showEquipChangeInfo();
                return;
            }
            case 12: {
                this.infoTitle = "操作说明";
                this.infoBox.setText("左右方向键选择使用对象");
                return;
            }
            case 14: {
                this.infoTitle = "操作说明";
                this.infoBox.setText("左右方向键选择使用对象");
                return;
            }
            default: {
            }
        }
    }

    /**
     * Shows the name and description of the piece in the current slot. An id below 0 means the
     * slot is empty and gives the "no equipment" text.
     */
    private void showEquipInfo() {
        if (this.party.units[this.partyIndex].equipmentIds[this.slotIndex] < 0) {
            this.infoBox.setText("没有装备");
            this.infoTitle = "";
            return;
        }
        this.infoTitle = GameData.equipDefs[this.party.units[this.partyIndex].equipmentIds[this.slotIndex]].name;
        this.infoBox.setText(GameData.equipDefs[this.party.units[this.partyIndex].equipmentIds[this.slotIndex]].description + "  ");
    }

    /**
     * Preview for mode 11, reading the panel's selected row. It falls back to a "nothing to
     * change" text when no piece fits the slot.
     */
    private void showEquipChangeInfo() {
        if (this.equipIndexes.size() == 0) {
            this.infoTitle = "";
            this.infoBox.setText("无可更换装备");
            return;
        }
        this.infoTitle = GameData.equipDefs[(int)this.equipIndexes.elementAt(this.equipList.selected)].name;
        this.infoBox.setText(GameData.equipDefs[(int)this.equipIndexes.elementAt(this.equipList.selected)].description + "  ");
    }

    /**
     * Previews the first item, matching a freshly built list, or shows "no items" text when
     * nothing is owned.
     */
    private void showItemInfo() {
        if (this.itemIndexes.size() > 0) {
            this.infoTitle = GameData.itemDefs[(int)this.itemIndexes.firstElement()].name;
            this.infoBox.setText(GameData.itemDefs[(int)this.itemIndexes.firstElement()].description + "  ");
        }
        else {
            this.infoTitle = "没有物品";
            this.infoBox.setText("");
        }
    }

    /**
     * Previews the item under itemList.selected after a cursor move.
     */
    private void showItemChangeInfo() {
        if (this.itemIndexes.size() == 0) {
            this.infoTitle = "";
            this.infoBox.setText("没有物品");
            return;
        }
        this.infoTitle = GameData.itemDefs[(int)this.itemIndexes.elementAt(this.itemList.selected)].name;
        this.infoBox.setText(GameData.itemDefs[(int)this.itemIndexes.elementAt(this.itemList.selected)].description + "  ");
    }

    /**
     * Preparation for mode 0: it puts the cursor back on entry 1 and writes the gold title and
     * help. It does nothing when FightCanvas.verifyCheck0() is true.
     */
    private void showMoney() {
        if (FightCanvas.verifyCheck0()) {
            return;
        }
        // Entering mode 0 always puts the cursor back on entry 1, unless FightCanvas.verifyCheck0()
        // returns early.
        this.menuIndex = 1;
        this.infoTitle = "金钱";
        this.infoBox.setText("显示玩家携带金钱");
    }

    /**
     * Titles the slot with its index. A used slot shows its stamped year, month, day, hour and
     * minute joined with Chinese unit characters, and an empty slot shows an "empty" text.
     */
    private void showRecordInfo() {
        this.infoTitle = new StringBuffer().append("记录").append(this.recordIndex).toString();
        if (SaveData.saveSlots[this.recordIndex].used) {
            this.infoBox.setText(new StringBuffer().append(SaveData.saveSlots[this.recordIndex].year).append("年").append(SaveData.saveSlots[this.recordIndex].month).append("月").append(SaveData.saveSlots[this.recordIndex].day).append("日").append(SaveData.saveSlots[this.recordIndex].hour).append("时").append(SaveData.saveSlots[this.recordIndex].minute).append("分").toString());
        }
        else {
            this.infoBox.setText("记录为空");
        }
    }

    /**
     * Must run before the first render. It copies party state from the game, creates the frame
     * painter, loads every image the pages draw, and builds the item list and member 0's skill
     * list.
     */
    public final void load() {
        System.gc();
        // The snapshot is filled before the lists are built, because both lists read stocks and
        // skillIds from it.
        this.party.copyFromGame();
        this.frame = new BorderPainter();
        this.backImage = GameUtil.loadImage("/gamemenu/back.png");
        this.digits0 = GameUtil.loadImage("/common/num00.png");
        this.digits1 = GameUtil.loadImage("/common/num01.png");
        this.menuCursor = GameUtil.loadImage("/gamemenu/03_gameui.png");
        this.semiBar = GameUtil.loadImage("/common/semi.png");
        this.outerArrow = GameUtil.loadImage("/gamemenu/outside_tringle.png");
        this.innerArrow = GameUtil.loadImage("/gamemenu/inside_tringle.png");
        this.tableBackground = GameUtil.loadImage("/gamemenu/table_bg.png");
        this.playerStatePanel = GameUtil.loadImage("/gamemenu/palyerstate.png");
        this.outerArrow2 = GameUtil.loadImage("/gamemenu/outside_tringle2.png");
        this.innerArrow2 = GameUtil.loadImage("/gamemenu/inside_tringle2.png");
        this.goldIcon = GameUtil.loadImage("/common/goldfont.png");
        this.goldDigits = GameUtil.loadImage("/common/num07.png");
        this.buildItemList();
        this.buildSkillList(0);
    }

    /**
     * Accepts scene events and does nothing with them.
     */
    public final void notifyEvent(final int n) {
    }
}
