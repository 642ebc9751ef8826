package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A scene that SceneManager runs: update and render each frame, load once off the UI thread
 * (LoadingScreen's worker), and notifyEvent for events from the host (1 = the game is paused).
 */
public interface SceneHost
{
    void update();

    void render(Graphics g);

    void load();

    void notifyEvent(int event);
}
