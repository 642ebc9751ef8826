/*
 * Full-screen activation screen: the constructor builds an HttpFetcher, shows itself and starts a
 * thread that repaints about every 80 ms until stopped. Soft keys or taps move state from prompt
 * (0) to connecting (1), and the fetcher's own thread later sets state to 2 or to 3 with
 * resultCode. paint draws the text and labels for the current state, and returnToGame stops the
 * repaint loop and shows returnScreen.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cn.com.garrevel.GameMIDlet;

public final class ActivationCanvas extends Canvas implements Runnable {
	public Display display;
	public Displayable returnScreen;
	public int okKey;
	public int cancelKey;
	public int width;
	public int height;
	// 0 prompt, 1 connecting, 2 activated, 3 failed
	public int state;
	/**
	 * When true, cancelKey requests activation and okKey leaves, and drawButtons swaps label sides
	 * to match.
	 */
	public boolean swapKeys = false;
	private Thread worker;
	public boolean stopped = false;
	public String message;
	public TextRenderer textRenderer = new TextRenderer();
	public Font font;
	public String errorMessage;
	public String resultCode;
	public int textY;
	public Image chargeImage = null;
	/**
	 * Static, so a new instance continues the slider from where the previous one stopped.
	 */
	private static int scrollPos = 0; // progress bar slider offset
	private static byte scrollDirection = 0; // direction the progress bar slider moves

	public HttpFetcher fetcher = null;
	private String connectLabel = "\u8054\u7f51";
	private String backLabel = "\u8fd4\u56de";
	private String retryLabel = "\u91cd\u8bd5";
	private String exitLabel = "\u9000\u51fa";
	/**
	 * Left edge of the right-hand label: screen width minus the width of one fixed string, set in
	 * the constructor.
	 */
	public int okX;

	private void clearBackground(Graphics graphics) {
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, width, height);
	}

	private void drawError(Graphics graphics) {
		String errorText = "\u6fc0\u6d3b\u5931\u8d25\uff0c\u8fd4\u56de\u6e38\u620f\u5f00\u59cb\u754c\u9762\n" + "\u9519\u8bef\u4fe1\u606f\u4e3a\uff1a" + buildErrorText();
		textRenderer.drawText(graphics, errorText, 0, 0, width, 20);
		drawButtons(graphics, retryLabel, exitLabel);
	}

	/**
	 * The outline sits two font heights plus 10 pixels above the bottom; the slider, a font-height
	 * square, moves one pixel per paint and bounces between 0 and width minus font height minus 4,
	 * so with width 176 and font height 16 it turns back at 156.
	 */
	private void drawProgressBar(Graphics graphics, int color) {
		graphics.setColor(color);
		graphics.drawRect(2, height - 2 * font.getHeight() - 10, width - 4,
				font.getHeight() + 4);
		if (scrollDirection == 0) {
			scrollPos++;
			if (scrollPos > width - font.getHeight() - 4) {
				scrollDirection = 1;
				scrollPos = width - font.getHeight() - 4;
			}
		} else {
			scrollPos--;
			if (scrollPos < 0) {
				scrollPos = 0;
				scrollDirection = 0;
			}
		}
		graphics.setColor(color);
		graphics.fillRect(1 + scrollPos, height - 2 * font.getHeight() - 8,
				font.getHeight(), font.getHeight());
	}

	/**
	 * Maps resultCode to a message that ends with the code itself, and any unlisted code gets the
	 * last, default message. resultCode must be set (HttpFetcher does so before state 3), since
	 * equals on null throws.
	 */
	private String buildErrorText() {
		if (resultCode.equals("100")) {
			errorMessage = "\u60a8\u7684\u624b\u673a\u53f7\u7801\u4e0d\u5b58\u5728\u3002" + resultCode;
		} else if (resultCode.equals("101")) {
			errorMessage = "\u60a8\u7684\u624b\u673a\u53f7\u7801\u9519\u8bef\u3002" + resultCode;
		} else if (resultCode.equals("102")) {
			errorMessage = "\u60a8\u7684\u624b\u673a\u53f7\u7801\u505c\u673a\u3002" + resultCode;
		} else if (resultCode.equals("103")) {
			errorMessage = "\u60a8\u7684\u624b\u673a\u53f7\u7801\u6b20\u8d39\u3002" + resultCode;
		} else if (resultCode.equals("1874")) {
			errorMessage = "\u5bf9\u4e0d\u8d77\uff0c\u60a8\u7684\u7535\u8bdd\u5361\u4e0d\u652f\u6301\u6b64\u9879\u4e1a\u52a1\u3002" + resultCode;
		} else if (resultCode.equals("1323")) {
			errorMessage = "\u60a8\u6ca1\u6709\u8ba2\u5236\u8be5\u9879\u4e1a\u52a1\uff0c\u8bf7\u91cd\u65b0\u4e0b\u8f7d\u3002" + resultCode;
		} else if (resultCode.equals("9602")) {
			errorMessage = "\u8bf7\u60a8\u4f7f\u7528CMWAP\u65b9\u5f0f\u8fde\u63a5\u7f51\u7edc"+resultCode;		
		} else {
			errorMessage = "\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e\u540e\u5c1d\u8bd5\u91cd\u65b0\u6fc0\u6d3b"+ resultCode;
		}
		return errorMessage;
	}

	/**
	 * A null label is drawn as empty text; both labels share the bottom row at textY, at x 0 and
	 * okX.
	 */
	private void drawButtons(Graphics graphics, String okLabel,
			String cancelLabel) {
		if (okLabel == null)
			okLabel = "";
		if (cancelLabel == null)
			cancelLabel = "";
		if (swapKeys) {
			graphics.drawString(cancelLabel, 0, textY, Graphics.LEFT
					| Graphics.TOP);
			graphics.drawString(okLabel, okX, textY, Graphics.LEFT
					| Graphics.TOP);
		} else {
			graphics.drawString(okLabel, 0, textY, Graphics.LEFT | Graphics.TOP);
			graphics.drawString(cancelLabel, okX, textY, Graphics.LEFT
					| Graphics.TOP);
		}
	}

	/**
	 * Both branches apply one table with the keys' roles exchanged: in states 0 and 3 the request
	 * key starts the fetcher thread and enters state 1, and the leave key returns to the game; in
	 * states 1 and 2 only the leave key acts, so a press while connecting can't start a second
	 * request.
	 */
	private void handleKey(int keyCode) {
		if (swapKeys) {
			switch (state) {
			case 0:
				if (keyCode == okKey) {
					returnToGame();
				}
				if (keyCode == cancelKey) {
					fetcher.start2(display, this);
					state = 1;
					return;
				}
				break;

			case 1:
				if (keyCode == okKey) {
					returnToGame();
					return;
				}
				break;

			case 2:
				if (keyCode == okKey) {
					returnToGame();
					return;
				}
				break;
			case 3:
				if (keyCode == okKey) {
					returnToGame();
				}
				if (keyCode == cancelKey) {
					fetcher.start2(display, this);
					state = 1;
				}
				break;

			default:
				break;
			}

		} else {
			switch (state) {
			case 0:
				if (keyCode == okKey) {
					fetcher.start2(display, this);
					state = 1;
				}
				if (keyCode == cancelKey) {
					returnToGame();
					return;
				}
				break;
			case 1:
				if (keyCode == cancelKey) {
					returnToGame();
					return;
				}
				break;
			case 2:
				if (keyCode == cancelKey) {
					returnToGame();
					return;
				}
				break;
			case 3:
				if (keyCode == okKey) {
					fetcher.start2(display, this);
					state = 1;
				}
				if (keyCode == cancelKey) {
					returnToGame();
				}
				break;
			default:
				break;
			}
		}
	}

	public final void keyReleased(int keyCode) {
	}

	public final void keyPressed(int keyCode) {
		handleKey(keyCode);
	}

	/**
	 * Called from the worker loop, so the progress bar moves only while state is 1.
	 */
	public final void paint(Graphics graphics) {
		clearBackground(graphics);
		graphics.drawImage(this.chargeImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		switch (state) {
		case 0:
			textRenderer.drawText(graphics, message, 0, 0, width, 20);
			drawButtons(graphics, connectLabel, exitLabel);
			break;
		case 1:
			textRenderer.drawText(graphics, "\u6e38\u620f\u6fc0\u6d3b\u8054\u7f51\u4e2d\uff0c\u8bf7\u7a0d\u5019...", 0, 0, width, 20);
			drawProgressBar(graphics, 0xFFFFFF);
			drawButtons(graphics, null, backLabel);
			break;
		case 2:
			textRenderer.drawText(graphics, "\u6fc0\u6d3b\u6210\u529f\uff0c\u8fd4\u56de\u6e38\u620f\u7ee7\u7eed\u6e38\u620f", 0, 0, width, 20);
			drawButtons(graphics, null, backLabel);
			break;
		case 3:
			drawError(graphics);
			break;
		default:
			break;
		}
	}

	public final void pointerPressed(int x, int y) {
		Object obj = null;
		if (FightCanvas.verifyCheck1()) {
			return;
		}
		// Taps on the bottom row act as soft keys: the left strip, as wide as one fixed string,
		// maps to okKey and the right strip to cancelKey, so the same state rules apply.
		if (x > 0 && x < font.stringWidth("\u786e\u5b9a") && y < height
				&& y > height - font.getHeight()) {
			handleKey(okKey);
		}
		if (x > width - font.stringWidth("\u786e\u5b9a") && x < width && y < height
				&& y > height - font.getHeight()) {
			handleKey(cancelKey);
		}
	}

	/**
	 * Setting stopped ends run at its next loop check.
	 */
	private void returnToGame() {
		stopRunning();
		display.setCurrent(returnScreen);
	}

	public ActivationCanvas(Display d, Displayable returnScreen, int okKey,
			int cancelKey, int width, int height, String message,
			String serverName, String phoneNumber, String account,
			String token, String channel, boolean swapKeys, boolean postMode) {
		this.font = Font.getDefaultFont();
		this.display = d;
		this.returnScreen = returnScreen;
		this.okKey = okKey;
		this.cancelKey = cancelKey;
		this.width = width;
		this.height = height;
		this.message = message;
		this.swapKeys = swapKeys;
		this.okX = this.width - font.stringWidth("\u786e\u5b9a");
		this.textY = this.height - font.getHeight();
		state = 0;

		fetcher = new HttpFetcher(serverName, phoneNumber, account, token,
				channel, postMode);
		
		try {
			this.chargeImage = Image.createImage("/charge/last.png");
		} catch (IOException e) {
			// ignore a missing image
		}
		// The worker starts last, after every field that paint reads is set.
		setFullScreenMode(true);
		this.display.setCurrent(this);
		startWorker();
	}

	public ActivationCanvas() {
	}

	/**
	 * The map scripts' activation command: shows the prompt over the game's canvas, with the
	 * soft keys as ok and cancel and the server address, phone number, account, token and channel
	 * from the application properties Activation-Server, -Phone, -Account, -Token, -Channel.
	 */
	public static ActivationCanvas open(String message) {
		// The layout is fixed at 176 by 208 with -6 and -7 as ok and cancel, and postMode and
		// swapKeys off, so the fetcher requests serverName plus the query directly.
		Input.clearKeys();
		GameMIDlet m = GameMIDlet.instance;
		return new ActivationCanvas(GameMIDlet.display, FightCanvas.currentDisplayable(), -6, -7, 176, 208, message,
				m.getAppProperty("Activation-Server"), m.getAppProperty("Activation-Phone"), m.getAppProperty("Activation-Account"),
				m.getAppProperty("Activation-Token"), m.getAppProperty("Activation-Channel"), false, false);
	}

	/**
	 * The time spent repainting is subtracted from 80 ms, so a 30 ms paint is followed by a 50 ms
	 * sleep and a paint over 80 ms by none. serviceRepaints blocks until paint ends, so the
	 * measurement covers the drawing. Any exception ends the loop silently.
	 */
	public final void run() {
		long curTime = 0;
		long nowTime = 0;
		try {
			while (!stopped) {
				nowTime = 0;
				curTime = FightCanvas.timeNow();
				
				repaint();
				serviceRepaints();
				
				nowTime = FightCanvas.timeNow() - curTime;
				if (nowTime < 80L)
					Thread.sleep(80L - nowTime);
			}
		} catch (Exception exception) {
		}
	}

	private void stopRunning() {
		stopped = true;
	}

	private void startWorker() {
		worker = new Thread(this);
		worker.start();
	}
}
