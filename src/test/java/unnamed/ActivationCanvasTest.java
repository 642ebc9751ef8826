/*
 * Runs an ActivationCanvas against a local ActivationServer. The left soft key (-6) sends the
 * request, and the test waits while state is 1. It then checks the query that was sent, the
 * failure state 3, and the result code carried into the message. With the server stopped, a retry
 * stays in the connecting state until the right soft key (-7) shows the game canvas again.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import billing.ActivationServer;
import cn.com.garrevel.GameMIDlet;

import com.sun.net.httpserver.HttpServer;

public class ActivationCanvasTest {
	private static void waitWhileConnecting(ActivationCanvas canvas, long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; canvas.state == 1 && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
	}

	@Test
	public void unpaidAnswerShowsTheFailureAndBackReturnsToTheGame() throws Exception {
		Harness.boot();
		// Port 0 lets the system pick a free port, which is then read back from the server's
		// address.
		HttpServer server = ActivationServer.start(0);
		String address = "http://localhost:" + server.getAddress().getPort() + "/activate";
		ActivationCanvas canvas = new ActivationCanvas(GameMIDlet.display, GameMIDlet.canvas, -6, -7, 176, 208, "prompt",
				address, "13800000000", "acc", "tok", "ch", false, false);
		assertEquals(0, canvas.state);
		canvas.keyPressed(-6);
		assertEquals(1, canvas.state);
		waitWhileConnecting(canvas, 5000);
		server.stop(0);
		assertEquals("phone=13800000000&account=acc&token=tok&channel=ch", ActivationServer.lastQuery);
		assertEquals(3, canvas.state);
		assertEquals("1323", canvas.resultCode);
		assertFalse(new SaveStore().isReady());
		canvas.paint(Image.createImage(176, 208).getGraphics());
		assertTrue(canvas.errorMessage.endsWith("1323"));

		canvas.keyPressed(-6);
		waitWhileConnecting(canvas, 500);
		assertEquals("with the server gone the connecting screen stays", 1, canvas.state);
		canvas.keyPressed(-7);
		assertTrue(canvas.stopped);
		assertSame(GameMIDlet.canvas, Harness.shown(SceneManager.class));
	}
}
