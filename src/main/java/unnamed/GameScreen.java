/*
 * Drives the map screen: load reads the current stage's map or a save slot, and render paints the
 * scene. update advances the scene and, when currentStage no longer equals loadedStage, swaps in a
 * fresh GameScreen behind a LoadingScreen. readMap's stream holds a flag, two ints kept as
 * inventory.trackId and volume, a scene-type byte, then the scene's own data. Painting also hands
 * off to the shop or Display2 when SaveData flags ask. State 0 runs the game, and state 1 shows a
 * pause overlay until a key is pressed.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements SceneHost {
   public int state;
   private int blinkCounter;
   private boolean blinkDone;
   private boolean mapLoaded;
   public static Layer currentScreen;

   public GameScreen(boolean initTables, boolean mapLoaded) {
      // With mapLoaded, load restores save slot cursorIndex; otherwise the stage and player
      // position come from GameData.startInfo and load reads that stage's map.
      this.mapLoaded = mapLoaded;
      if (initTables) {
         GameData.init();
         GameData.startNewGame();
      }

      if (this.mapLoaded) {
         ImageCache.clear();
      } else {
         // -1 matches no stage, marking nothing loaded until readMap records currentStage.
         SaveData.loadedStage = -1;
         SaveData.currentStage = GameData.startInfo.stage;
         SaveData.playerX = GameData.startInfo.x;
         SaveData.playerY = GameData.startInfo.y;
         ImageCache.clear();
      }
   }

   /**
    * Used when the stage changes; load then reads the map of SaveData.currentStage.
    */
   public GameScreen() {
      currentScreen = null;
      this.mapLoaded = false;
   }

   public static void readMap(int stage) {
      System.out.println("stop1");

      try {
         DataInputStream stream;
         boolean hasInventoryState = (stream = new DataInputStream(FightCanvas.openResource(GameScreen.class, "/screen/s_d_screen" + stage))).readBoolean();
         int frame = stream.readInt();
         int originY = stream.readInt();
         // Track settings apply only when the flag is set: -1 stops playback, a different track
         // restarts at the read volume, and the same track at a new volume resumes at it.
         if (hasInventoryState) {
            if (frame == -1) {
               SaveData.inventory.pause();
               SaveData.inventory.stop();
            } else if (SaveData.inventory.trackId != frame) {
               SaveData.inventory.pause();
               SaveData.inventory.stop();
               SaveData.inventory.play(frame, originY);
            } else if (SaveData.inventory.volume != originY) {
               SaveData.inventory.resume(originY);
            }

            SaveData.inventory.trackId = frame;
            SaveData.inventory.volume = originY;
         }

         System.out.println("stop2");
         SaveData.sceneType = stream.readByte();
         // Type 0 builds GameScene and 1 builds AlternateScene, each reading the rest of the
         // stream; any other value keeps the previous currentScreen.
         switch(SaveData.sceneType) {
         case 0:
            System.out.println("stop3");
            currentScreen = null;
            currentScreen = new GameScene(stream);
            break;
         case 1:
            currentScreen = null;
            currentScreen = new AlternateScene(stream);
         }

         stream.close();
      } catch (Exception e) {
         System.out.println("readMap exception");
      }

      // Runs even after a swallowed exception, so switchScreenIfChanged sees the stages as equal
      // and does not reload.
      SaveData.loadedStage = SaveData.currentStage;
   }

   private void switchScreenIfChanged() {
      // For example, a scene setting currentStage to 3 while loadedStage is 2 clears the image
      // cache and queues a new GameScreen that reads map 3 in load.
      if (SaveData.loadedStage != SaveData.currentStage) {
         ImageCache.clear();
         SceneManager.currentScreen = null;
         System.gc();
         SceneManager.setScene(new LoadingScreen(new GameScreen()));
         this.blinkDone = false;
      }

   }

   public final void render(Graphics g) {
      switch(this.state) {
      case 0:
         this.paintGame(g);
         break;
      case 1:
         paintPause(g);
      }

   }

   /**
    * shopOpen asks for the shop. The current scene is first drawn into a 176x208 background that
    * ShopScreen paints behind itself; ShopScreen clears the flag on exit.
    */
   private static void openShop() {
      if (SaveData.shopOpen) {
         ShopConfig.background = Image.createImage(176, 208);
         Graphics g = ShopConfig.background.getGraphics();
         currentScreen.paint(g);
         SceneManager.setScene(new LoadingScreen(new ShopScreen(SceneManager.getHost())));
      }

   }

   private static void openBank() {
      if (SaveData.menuOpen) {
         SaveSnapshot.cachedImage = Image.createImage(176, 208);
         Graphics g = SaveSnapshot.cachedImage.getGraphics();
         currentScreen.paint(g);
         SceneManager.setScene(new LoadingScreen(new Display2(SceneManager.getHost())));
      }

   }

   public final void update() {
      switch(this.state) {
      case 0:
         this.updateGame();
         break;
      case 1:
         this.checkStart();
      }

   }

   public final void notifyEvent(int state) {
      this.state = state;
   }

   public final void load() {
      if (this.mapLoaded) {
         SaveData.loadSlot(SaveData.cursorIndex);
      } else {
         readMap(SaveData.currentStage);
      }

   }

   private void paintGame(Graphics g) {
      g.setFont(Fonts.font);
      openBank();
      openShop();
      currentScreen.paint(g);
      if (SaveData.messageShown) {
         SaveData.messageBox.draw(g);
      }

      // Covers the screen in black for six frames: blinkCounter counts 1 to 6, and the frame that
      // reaches 6 still fills before setting blinkDone.
      if (!this.blinkDone) {
         g.setColor(0);
         g.fillRect(0, 0, 176, 208);
         ++this.blinkCounter;
         if (this.blinkCounter > 5) {
            this.blinkCounter = 0;
            this.blinkDone = true;
         }
      }

   }

   private static void paintPause(Graphics g) {
      g.setColor(0);
      // A black band from y 54 to 154 with two lines centred at x 88; anchor 17 is HCENTER|TOP.
      g.fillRect(0, 54, 176, 100);
      g.setColor(0xff0000);
      g.drawString("游戏暂停", 88, 89, 17);
      g.drawString("按任意键继续", 88, 119, 17);
   }

   private void updateGame() {
      if (SaveData.musicEnabled) {
         SaveData.inventory.resume(SaveData.inventory.volume);
      } else {
         SaveData.inventory.pause();
      }

      if (SaveData.messageShown) {
         SaveData.messageBox.update();
      }

      currentScreen.update();
      this.switchScreenIfChanged();
   }

   private void checkStart() {
      if (Input.pressedKeys != 0) {
         this.state = 0;
      }

   }
}
