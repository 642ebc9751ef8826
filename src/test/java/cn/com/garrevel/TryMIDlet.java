package cn.com.garrevel;

import unnamed.Protection;

/**
 * Test only: the game started behind the protection. In place of the splash, Protection.open()
 * leaves FightCanvas as a finished splash does, then initialize() and resumeGame() run as the
 * splash's startMidlet would.
 */
public class TryMIDlet extends GameMIDlet {
	public void startApp() {
		if (flag == 0) {
			flag += 1;
			instance = this;
			Protection.open();
			initialize();
			resumeGame();
		} else {
			showCanvas();
		}
	}
}
