/*
 * Shows a black loading screen that runs the listener's load step on a worker thread and then
 * hands the screen back to the listener. update drives a phase counter. Phase 0 slides a sprite
 * in. Phase 1 starts the worker once while a "please wait" label animates. The worker sets phase
 * 2, which slides the sprite out, and phase 3 switches scenes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LoadingScreen implements SceneHost, Runnable{
	private SceneHost listener;
	private MapView spinner;
	private int barX;
	private int barY;
	private int phase;
	/**
	 * Sprite sheet indexes; variant picks one at random, so randomRange must return 0 to 2 to stay
	 * inside this array.
	 */
	private int[] stepIndexes = {0, 8, 9};
	private int variant;
	public Thread worker = null;
	public boolean loadPending;
	public int animFrame = 0;

	public LoadingScreen(SceneHost listener) {
		this.listener = listener;
		this.loadPending = true;
		this.animFrame = 0;
		this.barX = 0;
		this.barY = 188;
		this.variant = GameUtil.randomRange(0, 2);
		// Without the chosen sheet there is no spinner, so the slide-in is skipped and loading
		// starts at phase 1; in phase 2 the same test jumps straight to 3.
		if (GameData.spriteSheets == null || GameData.spriteSheets[this.stepIndexes[this.variant]] == null) {
			this.phase = 1;
		} else {
			this.phase = 0;
			this.spinner = new MapView(GameData.spriteSheets[this.stepIndexes[this.variant]]);
			this.spinner.setFrame(3);
		}
	}

	public final void notifyEvent(int event) {
	}

	public final void load() {
	}

	/**
	 * Clears loadPending first, so phase 1 starts only one worker however many updates follow.
	 */
	private void startWorker() {
		this.loadPending = false;
		this.worker = new Thread(this);
		this.worker.start();
	}

	/**
	 * Runs listener.load() off the update thread as the load step, then lets update move on.
	 */
	public final void run() {
		this.worker = null;
		this.listener.load();
		// Phase 2 is what lets update begin the slide-out; phase 1 does nothing more once
		// loadPending is false.
		this.phase = 2;
	}

	public static final String memoryStatus() {

		long total = Runtime.getRuntime().totalMemory();
		long free = Runtime.getRuntime().freeMemory();
		// Shifting by 10 turns bytes into kilobytes, e.g. 512000 free bytes gives 500k; shift
		// binds looser than minus, so the used figure is (total - free) >> 10.
		return new StringBuffer().append(free >> 10).append("k/").append(total >> 10).append("k[used: ").append(total - free >> 10).append("k]").toString();
  }


	public final void render(Graphics graphics) {
		graphics.setFont(Fonts.font);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		if (this.spinner != null) {
			this.spinner.setPosition(this.barX, this.barY);
			this.spinner.paint(graphics);
		}
		if (this.phase == 1) {
			graphics.setColor(0xffffff);
			switch (this.animFrame % 4) {
				case 0:
					// Anchor 36 is BOTTOM|LEFT, so the label sits at the bottom-left corner of the
					// 176x208 screen.
					graphics.drawString("请等待", 0, 208, 36); // "Please wait"
					break;
				case 1:
					graphics.drawString("请等待.", 0, 208, 36); // "Please wait."
					break;
				case 2:
					graphics.drawString("请等待..", 0, 208, 36); // "Please wait.."
					break;
				case 3:
					graphics.drawString("请等待...", 0, 208, 36); // "Please wait..."
					break;
			}
		}
	}

	public final void update() {
		this.animFrame++;
		this.animFrame %= 4;
		switch (this.phase) {
			case 0:
				// Moves 6 pixels a tick: 0, 6, ..., 84, then 90 is clamped to 88, so the slide-in
				// takes 15 updates.
				if (this.barX < 88) {
					this.barX += 6;
					if (this.barX >= 88) {
						this.barX = 88;
						this.phase = 1;
					}
				}
        System.out.println(this.phase);
				break;
			case 1:
				if (this.loadPending) {
					startWorker();
				}
				break;
			case 2:
				if (GameData.spriteSheets == null || GameData.spriteSheets[this.stepIndexes[this.variant]] == null) {
					this.phase = 3;
				}
				// Slides on from 88 in steps of 6; after 15 updates barX reaches 178 and phase 3
				// follows.
				if (this.barX < 176 && this.barX >= 88) {
					this.barX += 6;
					if (this.barX >= 176) {
						this.phase = 3;
					}
				}
				break;
			case 3:
				SceneManager.setScene(this.listener);
				this.worker = null;
				break;
		}
		if (this.spinner != null) {
			this.spinner.advance();
		}
	}
}
