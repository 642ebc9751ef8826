/*
 * Runs a shop drawn over a snapshot of the previous scene, with a buy tab (tabIndex 0) and a sell
 * tab (1). load takes the price rate and stock from the static owner, then builds the sell list
 * from held items and equipment and the buy list from owner's arrays. Each list is a pair,
 * ShopEntry objects in an ObjectList and rows in a ScrollPanel, added in the same order so
 * cursor.selected indexes both. drawPanel repaints the chosen list into an offscreen 160x126 panel
 * that render centres. update handles closing, tab switches, trades and cursor moves, and rebuilds
 * the sell list after each trade.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopScreen implements SceneHost {
   /**
    * Per-column settings for buy rows; the three entries line up with the icon, name and price
    * that addListItem sets.
    */
   public final int[] buyLayout = new int[]{1, 0, 2};
   public final int[] buyColumnWidths = new int[]{20, 80, 50};
   public final int[] buyColumnAnchors = new int[]{3, 36, 10};
   /**
    * Sell rows have a fourth column, the held count, between icon and name, matching
    * buildShopLists.
    */
   public final int[] cellLayout = new int[]{1, 2, 0, 2};
   public final int[] cellWidths = new int[]{20, 0, 80, 50};
   public final int[] cellAnchors = new int[]{3, 40, 36, 10};
   private ObjectList sellItems;
   private ObjectList buyItems;
   /**
    * Points at buyItems or sellItems according to tabIndex, and is reassigned together with cursor
    * each time.
    */
   private ObjectList activeItems;
   private int tabIndex;
   public Image priceIcon;
   public Image countDigits;
   private Image panelImage;
   private Graphics panelGraphics;
   private BorderPainter uiPanel;
   /**
    * Drops by 2 on each update without a message box, and gives the x shift for hint text too wide
    * to fit.
    */
   private int scrollOffset;
   private String hint = "";
   public static ShopConfig owner;
   public ScrollPanel cursor;
   public ScrollPanel buyList;
   public ScrollPanel sellList;
   public Image buyIcon;
   public Image sellIcon;
   private SceneHost parent;
   /**
    * Percent applied to definition prices when selling: price 30 at rate 50 sells for 15, and
    * integer division makes 25 sell for 12.
    */
   private int priceRate;
   private Image goldFontImage;

   public ShopScreen(SceneHost parent) {
      this.parent = parent;
   }

   /**
    * The entry and its row are added together so the row's position matches the entry's index in
    * buyItems; a kind other than 0 or 1 adds an entry with no row.
    */
   private void addListItem(byte kind, int index, int price) {
      int column = 0;
      this.buyItems.add(new ShopEntry(this, kind, index, price));
      Row row;
      Image icon;
      String name;
      switch(kind) {
      case 0:
         row = new Row(this.buyList.columnCount);
         icon = ImageCache.get(4, GameData.itemDefs[index].iconId);
         name = GameData.itemDefs[index].name;
         row.setValue(column++, icon);
         row.setValue(column++, name);
         row.setValueWithImage(column++, new Integer(price), this.priceIcon);
         this.buyList.addRow(row);
         break;
      case 1:
         row = new Row(this.buyList.columnCount);
         icon = ImageCache.get(4, GameData.equipDefs[index].iconId);
         name = GameData.equipDefs[index].name;
         row.setValue(column++, icon);
         row.setValue(column++, name);
         row.setValueWithImage(column++, new Integer(price), this.priceIcon);
         this.buyList.addRow(row);
      }

   }

   private void buildShopLists() {
      // Both sell collections are replaced on each call, so after a trade the list shows current
      // counts and drops anything no longer held.
      this.sellItems = new ObjectList();
      this.sellList = new ScrollPanel(150, 120, 22, this.cellLayout, this.cellWidths, this.cellAnchors);

      int i;
      // Counts in itemStock are indexed in step with itemDefs, so itemDefs needs at least as many
      // entries.
      for(i = 0; i < SaveData.itemStock.length; ++i) {
         // Only held items with a positive price are listed; each row shows icon, count, name and
         // the rate-adjusted price.
         if (SaveData.itemStock[i] > 0 && GameData.itemDefs[i].price > 0) {
            this.sellItems.add(new ShopEntry(this, (byte)0, i, GameData.itemDefs[i].price * this.priceRate / 100));
            Row row = new Row(this.sellList.columnCount);
            Image icon = ImageCache.get(4, GameData.itemDefs[i].iconId);
            String name = GameData.itemDefs[i].name;
            int price = GameData.itemDefs[i].price * this.priceRate / 100;
            row.setValue(0, icon);
            row.setValueWithImage(1, new Integer(SaveData.itemStock[i]), this.countDigits);
            row.setValue(2, name);
            row.setValueWithImage(3, new Integer(price), this.priceIcon);
            this.sellList.addRow(row);
         }
      }

      // Equipment follows items in the same list, so all item rows come before any equipment row.
      for(i = 0; i < SaveData.equipStock.length; ++i) {
         if (SaveData.equipStock[i] > 0 && GameData.equipDefs[i].price > 0) {
            this.sellItems.add(new ShopEntry(this, (byte)1, i, GameData.equipDefs[i].price * this.priceRate / 100));
            Row row = new Row(this.sellList.columnCount);
            Image icon = ImageCache.get(4, GameData.equipDefs[i].iconId);
            String name = GameData.equipDefs[i].name;
            int price = GameData.equipDefs[i].price * this.priceRate / 100;
            row.setValue(0, icon);
            row.setValueWithImage(1, new Integer(SaveData.equipStock[i]), this.countDigits);
            row.setValue(2, name);
            row.setValueWithImage(3, new Integer(price), this.priceIcon);
            this.sellList.addRow(row);
         }
      }

   }

   private void refreshSelection() {
      // Opens on the buy tab and shows the selected entry's description as the hint.
      this.tabIndex = 0;
      this.activeItems = this.tabIndex == 0 ? this.buyItems : this.sellItems;
      this.cursor = this.tabIndex == 0 ? this.buyList : this.sellList;
      this.drawPanel(this.panelGraphics);
      ShopEntry entry = (ShopEntry)this.activeItems.get(this.cursor.selected);
      this.hint = getItemName(entry.index, entry.kind);
   }

   // Buys (or sells) one item of the given kind and shows the result message.
   private static void trade(int kind, int index, int amount, boolean buying) {
      // Buying with too little gold only shows a message; selling has no gold check.
      if (buying && SaveData.gold < amount) {
         // While messageShown is set, update hands input to the box and render draws it over the
         // shop.
         SaveData.messageShown = true;
         SaveData.messageBox = new MessageBox("你没有足够的金钱");
      } else {
         // Buying subtracts the price and adds one to stock, and selling does the reverse: gold
         // 100 buying at 30 leaves 70.
         SaveData.gold += buying ? -amount : amount;
         switch(kind) {
         case 0:
            SaveData.itemStock[index] += buying ? 1 : -1;
            break;
         case 1:
            SaveData.equipStock[index] += buying ? 1 : -1;
         }

         SaveData.messageShown = true;
         SaveData.messageBox = new MessageBox("你" + (buying ? "购买" : "卖出") + "了/C[00FF00]" + (kind == 0 ? GameData.itemDefs[index].name : GameData.equipDefs[index].name));
      }

   }

   public final void update() {
      ShopEntry tradeEntry = null;
      // When verifyCheck0 returns true, the frame does nothing at all.
      if (!FightCanvas.verifyCheck0()) {
         if (SaveData.musicEnabled) {
            SaveData.inventory.resume(SaveData.inventory.volume);
         } else {
            SaveData.inventory.pause();
         }

         // While a message is up, it takes this frame's input and the list keys are ignored.
         if (SaveData.messageShown) {
            SaveData.messageBox.update();
         } else {
            this.scrollOffset -= 2;
            if (Input.releaseKey(65536)) {
               // Clearing shopOpen stops GameScreen.openShop from opening the shop again when the
               // parent paints.
               SaveData.shopOpen = false;
               ShopConfig.reset();
               SceneManager.setScene(this.parent);
            } else {
               if (Input.releaseKey(4112)) {
                  // resetSelection acts on the list that cursor held before drawPanel re-points
                  // cursor at the new tab's list.
                  this.tabIndex = 0;
                  this.cursor.resetSelection();
                  this.drawPanel(this.panelGraphics);
                  // On an empty list, the hint says so and the return skips the remaining key
                  // checks for this frame.
                  if (this.activeItems.size <= 0) {
                     this.hint = "无道具";
                     return;
                  }

                  ShopEntry entry = (ShopEntry)this.activeItems.get(this.cursor.selected);
                  this.hint = getItemName(entry.index, entry.kind);
               }

               if (Input.releaseKey(8256)) {
                  this.tabIndex = 1;
                  this.cursor.resetSelection();
                  this.drawPanel(this.panelGraphics);
                  if (this.activeItems.size <= 0) {
                     this.hint = "无道具";
                     return;
                  }

                  ShopEntry entry = (ShopEntry)this.activeItems.get(this.cursor.selected);
                  this.hint = getItemName(entry.index, entry.kind);
               }

               if (Input.releaseKey(49184)) {
                  this.drawPanel(this.panelGraphics);
                  if (this.activeItems.size <= 0) {
                     this.hint = "无道具";
                     return;
                  }

                  tradeEntry = (ShopEntry)this.activeItems.get(this.cursor.selected);
                  // tabIndex 0 means buying, so the buy tab buys and the sell tab sells the
                  // selected entry at its listed amount.
                  trade(tradeEntry.kind, tradeEntry.index, tradeEntry.amount, this.tabIndex == 0);
                  // Rebuilt here and re-pointed by drawPanel, since the changed stock alters which
                  // sell rows exist.
                  this.buildShopLists();
                  this.drawPanel(this.panelGraphics);
               }

               if (Input.releaseKey(1028)) {
                  this.drawPanel(this.panelGraphics);
                  if (this.activeItems.size <= 0) {
                     return;
                  }

                  // The hint follows the new selection, and the panel is redrawn after the move so
                  // it reflects the new cursor position.
                  this.cursor.moveUp();
                  ShopEntry entry = (ShopEntry)this.activeItems.get(this.cursor.selected);
                  this.hint = getItemName(entry.index, entry.kind);
                  this.drawPanel(this.panelGraphics);
               }

               if (Input.releaseKey(2304)) {
                  if (this.activeItems.size <= 0) {
                     return;
                  }

                  this.cursor.moveDown();
                  ShopEntry entry = (ShopEntry)this.activeItems.get(this.cursor.selected);
                  this.hint = getItemName(entry.index, entry.kind);
                  this.drawPanel(this.panelGraphics);
               }

            }
         }
      }
   }

   /**
    * Returns the description, not the name, for use as the scrolling hint; an unknown kind gives
    * an empty string.
    */
   private static String getItemName(int index, byte kind) {
      switch(kind) {
      case 0:
         return GameData.itemDefs[index].description;
      case 1:
         return GameData.equipDefs[index].description;
      default:
         return "";
      }
   }

   public final void render(Graphics g) {
      g.setFont(Fonts.font);
      g.drawImage(ShopConfig.background, 0, 0, 20);
      g.setColor(6103808);
      g.fillRect(88, 0, 88, 20);
      BorderPainter.drawPanel(g, -5, 183, 186, 25);
      // The 160x126 panel is centred at ((176-160)>>1, (208-126)>>1) = (8, 41). The inactive tab's
      // icon is drawn first, 3 pixels lower so the panel overlaps it, and the active one is drawn
      // after the panel at +1 so it shows on top.
      if (this.tabIndex == 1) {
        g.drawImage(this.buyIcon, 176 - this.panelImage.getWidth() >> 1, (208 - this.panelImage.getHeight() >> 1) + 3, 36);
      } else {
        g.drawImage(this.sellIcon, (176 - this.panelImage.getWidth() >> 1) + 160, (208 - this.panelImage.getHeight() >> 1) + 3, 40);
      }

      g.drawImage(this.panelImage, 176 - this.panelImage.getWidth() >> 1, 208 - this.panelImage.getHeight() >> 1, 20);
      if (this.tabIndex == 0) {
        g.drawImage(this.buyIcon, 176 - this.panelImage.getWidth() >> 1, (208 - this.panelImage.getHeight() >> 1) + 1, 36);
      } else {
        g.drawImage(this.sellIcon, (176 - this.panelImage.getWidth() >> 1) + 160, (208 - this.panelImage.getHeight() >> 1) + 1, 40);
      }

      g.setColor(0xffffff);
      g.drawImage(this.goldFontImage, 92, 6, 20);
      g.drawString("" + SaveData.gold, 172, 18, 40);
      this.drawScrollingText(g, this.hint, 4, '\u00bc', 176);
      if (SaveData.messageShown) {
         SaveData.messageBox.draw(g);
      }

      g.setColor(0xff00ff);
      g.drawString(LoadingScreen.memoryStatus(), 176, 0, 20);
   }

   private void drawScrollingText(Graphics g, String text, int x, int y, int maxWidth) {
      int textWidth;
      // Text that fits is drawn still; wider text is drawn twice, the second copy 20 pixels after
      // the first ends, so one follows the other as scrollOffset falls.
      if ((textWidth = Fonts.font.charsWidth(text.toCharArray(), 0, text.length())) <= maxWidth) {
      g.setColor(0);
      g.drawString(text, x, y, 20);
      } else {
      // For text 200 wide, the offset resets once it passes -220, which first happens at -222
      // after 111 updates.
      if (-this.scrollOffset > textWidth + 20) {
         this.scrollOffset = 0;
      }

      g.setColor(0);
      g.drawString(text, x + this.scrollOffset, y, 20);
      g.drawString(text, x + this.scrollOffset + textWidth + 20, y, 20);
      }
   }

   private void drawPanel(Graphics g) {
      Object unused = null;
      // When verifyCheck1 returns true, nothing is drawn and activeItems and cursor are left as
      // they were.
      if (FightCanvas.verifyCheck1()) {
         return;
      }

      this.activeItems = this.tabIndex == 0 ? this.buyItems : this.sellItems;
      this.cursor = this.tabIndex == 0 ? this.buyList : this.sellList;
      g.setFont(Fonts.font);
      // The border is drawn over the whole panel image before the list is painted inside it at (3,
      // 3).
      BorderPainter.drawPanel(g, 0, 0, this.panelImage.getWidth(), this.panelImage.getHeight());
      this.cursor.paint(g, 3, 3);
   }

   public final void notifyEvent(int event) {
   }

   public final void load() {
      Object unused = null;
      if (!FightCanvas.verifyCheck0()) {
         this.priceIcon = GameUtil.loadImage("/common/num00.png");
         this.countDigits = GameUtil.loadImage("/common/num01.png");
         this.buyIcon = GameUtil.loadImage("/shop/buy.png");
         this.sellIcon = GameUtil.loadImage("/shop/sell.png");
         // priceRate must be set before buildShopLists, which uses it for every sell price.
         this.priceRate = owner.rate;
         this.buildShopLists();
         // The buy collections must exist before addListItem fills them, and the panel image
         // before refreshSelection draws into it.
         this.buyItems = new ObjectList();
         this.buyList = new ScrollPanel(150, 120, 22, this.buyLayout, this.buyColumnWidths, this.buyColumnAnchors);
         this.panelImage = Image.createImage(160, 126);
         this.panelGraphics = this.panelImage.getGraphics();
         this.goldFontImage = GameUtil.loadImage("/common/goldfont.png");
         this.uiPanel = new BorderPainter();

         // The length of amounts sets the count; types and indices are read at the same index and
         // need at least as many entries.
         for(int i = 0; i < owner.amounts.length; ++i) {
            this.addListItem(owner.types[i], owner.indices[i], owner.amounts[i]);
         }

        this.refreshSelection();
      }
   }
}
