/*
 * Runs the title and main menu as a small state machine. The byte screen selects both what render
 * draws and which update handler runs, and each handler moves to another state by assigning it.
 * load must run before render or update, because it creates every image, animation and text that
 * the draw code uses and starts the menu music. Navigation reads the static Input masks, mostly
 * through releaseKey so that one press moves one step. Leaving the menu either swaps the scene
 * through SceneManager or quits through the MIDlet instance.
 */
package unnamed;

import cn.com.garrevel.GameMIDlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements SceneHost {
    /**
     * Selected main-menu item, 0 to 6; also the characterAnim frame drawn on the main menu.
     */
    private int subCursor = 0;
    /**
     * 0 prompt, 1 main menu, 2 records, 3 sound, 4 help, 5 about, 6 exit prompt; 7 and 8 draw the
     * records with a loading or empty-slot panel on top, and 9 is handled only by update, which
     * opens the web page.
     */
    private byte screen = 0;
    private Image characterImage;
    private Animation characterAnim;
    private Image arrowImage;
    private BorderPainter panel;
    private int recordCursor;
    private Image semiImage;
    private Image maohaoImage;
    private Image digitImage;
    /**
     * Counts updates spent in state 8.
     */
    private int timer;
    public ScrollableText helpText;
    public ScrollableText aboutText;
    /**
     * Pending choice on the sound screen; copied to SaveData.musicEnabled only on confirm.
     */
    private boolean soundOn;
    /**
     * Cycles 0,2,4,6,8,10 in updateMainMenu; half of it widens the gap between the arrows and the
     * character.
     */
    private byte blinkOffset;
    private Image background;
    /**
     * Cycles 0 to 3 on the title screen; the prompt is drawn while it is below 2, so it shows on
     * two of every four updates.
     */
    private int pressCount;
    private String websiteUrl = "http://wap.example";


    public MenuScreen() {
        blinkOffset = 0;
    }

    /**
     * Draws nothing at all while FightCanvas.verifyCheck0() is true; otherwise it sets the shared
     * font first, so every screen below uses it.
     */
    public final void render(Graphics g) {
        if (FightCanvas.verifyCheck0())
            return;
        g.setFont(Fonts.font);
        switch (screen) {
            case 0 -> drawPressAnyKey(g);
            case 1 -> drawSplash(g);
            case 2 -> drawRecords(g);
            case 3 -> drawSoundSettings(g);
            case 4 -> drawHelp(g);
            case 5 -> drawAbout(g);
            case 6 -> drawExitConfirm(g);
            case 7 -> {
                drawRecords(g);
                drawLoading(g);
            }
            case 8 -> {
                drawRecords(g);
                drawNoRecords(g);
            }
        }
    }

    /**
     * Soft-key labels on the bottom row, anchored BOTTOM|LEFT (36) and BOTTOM|RIGHT (40) in the
     * MIDP Graphics anchor bits.
     */
    private static void drawButtons(Graphics g, String left, String right) {
        GameUtil.drawOutlinedString(g, left, 2, 206, 36, 0, 15525835);
        GameUtil.drawOutlinedString(g, right, 174, 206, 40, 0, 15525835);
    }

    private static void drawLabel(Graphics g, String left, String right,
                                  int leftX, int leftY, int rightX, int rightY,
                                  int leftAnchor, int rightAnchor) {
        TextPainter.drawNumbers(g, left, right, 0, leftX, leftY, rightX, rightY, leftAnchor, rightAnchor);
    }

    private void drawPressAnyKey(Graphics g) {
        g.drawImage(background, 0, 0, 20);
        g.setColor(0xff0000);
        if (pressCount < 2)
            g.drawString("请按任意键继续", 88, 178, 17);
    }

    /**
     * The animation frame is the selected menu item, clipped to the 42x39 box inside the character
     * image, and one arrow image is drawn above it and another below. Each arrow clip is half the
     * image height, so the upper copy shows the top half of the image and the lower copy its
     * bottom half. blinkOffset/2 moves both outward by up to 5 pixels.
     */
    private void drawSplash(Graphics g) {
        g.drawImage(background, 0, 0, 20);
        g.drawImage(characterImage, 110, 140, 20);
        g.setClip(113, 143, 42, 39);
        characterAnim.drawFrame(subCursor, g, 113, 143, false);
        g.setClip(110 + characterImage.getWidth() / 2 - arrowImage.getWidth() / 2,
                138 - arrowImage.getHeight() / 2 - blinkOffset / 2,
                arrowImage.getWidth(),
                arrowImage.getHeight() / 2);
        g.drawImage(arrowImage, 110 + characterImage.getWidth() / 2,
                138 - arrowImage.getHeight() / 2 - blinkOffset / 2, 17);
        g.setClip(110 + characterImage.getWidth() / 2 - arrowImage.getWidth() / 2,
                138 + characterImage.getHeight() + 4 + blinkOffset / 2,
                arrowImage.getWidth(),
                arrowImage.getHeight() / 2);
        g.drawImage(arrowImage, 110 + characterImage.getWidth() / 2,
                138 + characterImage.getHeight() + 4 - arrowImage.getHeight() / 2 + blinkOffset / 2, 17);
    }

    private void drawNoRecords(Graphics g) {
        BorderPainter.drawPanel(g, 28, 89, 120, 30);
        g.setColor(0);
        g.drawString("无记录", 88, 94, 17);
        drawButtons(g, "确定", "返回");
    }

    private void drawLoading(Graphics g) {
        if (FightCanvas.verifyCheck1())
            return;
        BorderPainter.drawPanel(g, 28, 89, 120, 30);//Drawing the panel
        g.setColor(0);
        g.drawString("正在读取...", 88, 94, 17);
    }

    private void drawAbout(Graphics g) {
        BorderPainter.drawPanel(g, 18, 20, 140, 150);
        GameUtil.drawOutlinedString(g, "关于", 21, 23, 20, 0xff0000, 0);
        aboutText.paint(g, 21, 40);
        drawButtons(g, "确定", "返回");
    }

    private void drawHelp(Graphics g) {
        BorderPainter.drawPanel(g, 18, 20, 140, 150);
        GameUtil.drawOutlinedString(g, "游戏帮助", 21, 23, 20, 0xff0000, 0);
        helpText.paint(g, 21, 40);
        drawButtons(g, "确定", "返回");
    }

    /**
     * The current choice is drawn outlined white on green and the other in grey; 开启 sits at the
     * left and 关闭 at the right.
     */
    private void drawSoundSettings(Graphics g) {
        BorderPainter.drawPanel(g, 28, 74, 120, 60);
        g.setColor(0);
        g.drawString("声音开关", 88, 79, 17);
        g.setColor(0);
        g.drawString("声音开关", 88, 79, 17);
        drawButtons(g, "确定", "返回");
        if (soundOn) {
            GameUtil.drawOutlinedString(g, "开启", 30, 129, 36, 0xffffff, 0xaa00);
            g.setColor(0x999999);
            g.drawString("关闭", 146, 129, 40);
        } else {
            g.setColor(0x999999);
            g.drawString("开启", 30, 129, 36);
            GameUtil.drawOutlinedString(g, "关闭", 146, 129, 40, 0xffffff, 0xaa00);
        }
    }

    /**
     * Each slot takes a 35-pixel row starting at y 40, and the filled highlight follows
     * recordCursor, so cursor 2 fills y 110 to 145. A used slot shows its date at row+6 and its
     * time at row+22.
     */
    private void drawRecords(Graphics g) {
        BorderPainter.drawPanel(g, 38, 15, 100, 170);
        GameUtil.drawOutlinedString(g, "读取记录", 45, 20, 20, 0xaa, 0xffffff);
        g.setColor(0x3366);
        g.fillRect(43, 40 + recordCursor * 35, 90, 35);

        for (int i = 0; i < SaveData.saveSlots.length; i++) {
            g.setColor(0);
            if (!SaveData.saveSlots[i].used) {
                g.drawString("空记录", 44, 41 + i * 35, 20);
            } else {
                GameUtil.drawTwoNumbersWithIcon(g, digitImage, semiImage,
                        SaveData.saveSlots[i].year,
                        SaveData.saveSlots[i].month,
                        SaveData.saveSlots[i].day,
                        64, 46 + i * 35, 20, 0);
                GameUtil.drawNumberWithIconRight(g, digitImage, maohaoImage,
                        SaveData.saveSlots[i].hour,
                        SaveData.saveSlots[i].minute,
                        64, 62 + i * 35, 20, 0);
            }
        }
        drawButtons(g, "确定", "返回");
    }

    /**
     * Uses drawLabel at y 132 inside the panel rather than drawButtons at the screen bottom.
     */
    private void drawExitConfirm(Graphics g) {
        BorderPainter.drawPanel(g, 28, 74, 120, 60);
        g.setColor(0);
        g.drawString("退出游戏？", 88, 79, 17);
        drawLabel(g, "确定", "返回",
                30, 132,
                146, 132,
                36, 40);
    }

    /**
     * Music is resumed at inventory.volume or paused on every call from SaveData.musicEnabled, so
     * a saved sound setting takes effect on the next update.
     */
    public final void update() {
        if (SaveData.musicEnabled) {
            SaveData.inventory.resume(SaveData.inventory.volume);
        } else {
            SaveData.inventory.pause();
        }
        switch (screen) {
            case 0:
                updateTitle();
                break;
            case 1:
                updateMainMenu();
                break;
            case 2:
                updateRecords();
                break;
            case 3:
                updateSoundSettings();
                break;
            case 4:
                updateHelp();
                break;
            case 5:
                updateAbout();
                break;
            case 6:
                updateExitConfirm();
                break;
            case 8:
                updateSplashTimer();
                break;
            case 9:
                openWebsite();
                break;
        }
    }

    /**
     * Any held or pressed key opens the main menu; clearing all keys stops that same key from also
     * acting on the menu in the next update.
     */
    private void updateTitle() {
        pressCount++;
        if (pressCount > 3) pressCount = 0;
        if (Input.heldKeys != 0 || Input.pressedKeys != 0) {
            screen = 1;
            Input.clearKeys();
        }
    }

    /**
     * Reached from state 9 (menu item 5) and from the exit prompt. The finally block quits the app
     * whether or not platformRequest throws, after screen has already been reset to 1.
     */
    private void openWebsite() {
        screen = 1;
        try {
            GameMIDlet.instance.platformRequest(websiteUrl);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        } finally {
            GameMIDlet.quitApp();
        }
    }

    /**
     * Uses isPressed, so a held key keeps applying. 65536 returns to the menu without saving,
     * while 49184 stores soundOn in SaveData.musicEnabled, which update applies on its next call.
     */
    private void updateSoundSettings() {
        if (Input.isPressed(4112))
            soundOn = true;
        if (Input.isPressed(8256))
            soundOn = false;
        if (Input.isPressed(65536))
            screen = 1;
        if (Input.isPressed(49184)) {
            SaveData.musicEnabled = soundOn;
            screen = 1;
        }
    }

    /**
     * State 8 returns to the records on the 22nd update (timer 21 > 20) or on a release of 65536
     * or 49184. When the timer fires first, the || short-circuit leaves those presses unconsumed,
     * and timer restarts at 0 in either case.
     */
    private void updateSplashTimer() {
        if (timer++ > 20 || Input.releaseKey(65536) || Input.releaseKey(49184)) {
            timer = 0;
            screen = 2;
        }
    }

    private void updateAbout() {
        // The text handles its own input before the exit keys are checked.
        aboutText.handleInput();
        if (Input.isPressed(65536) || Input.isPressed(49184))
            screen = 1;
    }

    private void updateHelp() {
        helpText.handleInput();
        if (Input.isPressed(65536) || Input.isPressed(49184))
            screen = 1;
    }

    /**
     * The cursor wraps over 0 to 3, with 2304 moving down and 1028 moving up. Confirm on a used
     * slot stops the music, stores the slot in SaveData.cursorIndex and loads a GameScreen built
     * with (true, true); an empty slot switches to state 8. A 65536 release is still checked after
     * a scene switch in the same call.
     */
    private void updateRecords() {
        if (Input.releaseKey(2304)) {
            recordCursor++;
            if (recordCursor > 3)
                recordCursor = 0;
        }
        if (Input.releaseKey(1028)) {
            recordCursor--;
            if (recordCursor < 0)
                recordCursor = 3;
        }
        if (Input.releaseKey(49184)) {
            if (SaveData.saveSlots[recordCursor].used) {
                SaveData.inventory.pause();
                SaveData.inventory.stop();
                SaveData.cursorIndex = recordCursor;
                SceneManager.setScene(new LoadingScreen(new GameScreen(true, true)));
            } else {
                screen = 8;
            }
        }
        if (Input.releaseKey(65536))
            screen = 1;
    }

    /**
     * Item 0 stops the music and loads a GameScreen built with (true, false); items 1 to 4 open
     * records, sound, help and about; 5 goes to state 9 and 6 to the exit prompt. Item 2 first
     * copies SaveData.musicEnabled into soundOn, so the sound screen opens on the saved value.
     */
    private void updateMenu() {
        switch (subCursor) {
            case 0:
                SaveData.inventory.pause();
                SaveData.inventory.stop();
                SceneManager.setScene(new LoadingScreen(new GameScreen(true, false)));
                break;
            case 1:
                screen = 2;
                break;
            case 2:
                soundOn = SaveData.musicEnabled;
                screen = 3;
                break;
            case 3:
                screen = 4;
                break;
            case 4:
                screen = 5;
                break;
            case 5:
                screen = 9;
                break;
            case 6:
                screen = 6;
        }
    }

    /**
     * Confirm goes through openWebsite, which also quits the app.
     */
    private void updateExitConfirm() {
        if (Input.releaseKey(49184)) {
            openWebsite();
        }
        if (Input.releaseKey(65536)) {
            screen = 1;
        }
    }

    /**
     * The selection wraps over 0 to 6: 2304 moves forward and 1028 moves back, so a 1028 release
     * at item 0 selects item 6.
     */
    private void updateMainMenu() {
        if (blinkOffset < 10) {
            blinkOffset += 2;
        } else {
            blinkOffset = 0;
        }
        if (Input.releaseKey(2304)) {
            subCursor++;
            if (subCursor > 6)
                subCursor = 0;
        }
        if (Input.releaseKey(1028)) {
            subCursor--;
            if (subCursor < 0)
                subCursor = 6;
        }
        if (Input.releaseKey(49184)) {
            updateMenu();
        }
    }

    public final void notifyEvent(int event) {
    }

    /**
     * loopCount is set before play starts the menu music at 50, and volume is stored as 50 because
     * update resumes playback with that field on every call.
     */
    public final void load() {
        characterAnim = new Animation("/menu/07menu.png", 7, 0, 0, (byte) 0);
        characterImage = GameUtil.loadImage("/menu/08menu.png");
        arrowImage = GameUtil.loadImage("/menu/09menu.png");
        background = GameUtil.loadImage("/menu/menu.png");
        panel = new BorderPainter();
        semiImage = GameUtil.loadImage("/common/semi.png");
        maohaoImage = GameUtil.loadImage("/common/maohao.png");
        digitImage = GameUtil.loadImage("/common/num00.png");
        helpText = new ScrollableText(125, 120, "/menu/help.txt");
        aboutText = new ScrollableText(125, 120, "/menu/about.txt");
        SaveData.inventory.loopCount = -1;
        SaveData.inventory.play("/menu.mid", 50);
        SaveData.inventory.volume = 50;
    }

}
