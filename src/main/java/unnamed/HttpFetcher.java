/*
 * Runs one activation request per start2 call on a new thread: run sends the RequestParams query,
 * parses the reply with ResponseParser, records status and code in a SaveStore, and sets the
 * owning ActivationCanvas to state 2 when SaveStore.isReady() holds, or to state 3 with resultCode
 * otherwise, then shows it again.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;

public final class HttpFetcher implements Runnable {
	public String phoneNumber;
	public String account;
	public String token;
	public String channel;
	public String serverName;
	public SaveStore result;
	public Display display;
	public ActivationCanvas owner;
	public HttpConnection connection;
	public boolean postMode;

	private String sendRequest(String query) throws Exception {
		StringBuffer stringbuffer = new StringBuffer();

		// In postMode the query goes to a fixed gateway address with serverName in the
		// X-Online-Host header; otherwise serverName itself is the URL prefix.
		if (postMode) {
			String url = "http://wap.activation.example";
			connection = (HttpConnection) Connector.open(url + query);
			connection
					.setRequestProperty("X-Online-Host", this.serverName);
			connection.setRequestProperty("Accept ", "*/* ");
			connection.setRequestMethod("POST");
			System.out.println("URL=" + url);
			System.out.println("servername=" + this.serverName);
		} else {
			connection = (HttpConnection) Connector
					.open(this.serverName + query);
		}
		InputStream inputstream = connection.openInputStream();

		// The body is kept only on status 200, so any other status gives the parser an empty
		// string; each byte becomes one char, so multi-byte text isn't decoded.
		if (connection.getResponseCode() == 200) {
			for (int i = 0, j = 0; (i = inputstream.read()) != -1; stringbuffer
					.append((char) i))
				;

		}
		inputstream.close();
		connection.close();
		return stringbuffer.toString();
	}

	private ResponseParser requestActivation(RequestParams requestparams)
			throws Exception {
		String response = sendRequest("?" + requestparams.toQueryString());
		ResponseParser responseparser = ResponseParser.parse(response);

		return responseparser;
	}

	public final void run() {
		try {
			RequestParams requestparams1 = new RequestParams(phoneNumber,
					account, token, channel);
			
			ResponseParser responseparser1 = requestActivation(requestparams1);
			this.result = new SaveStore();
			this.result.updateRecord(1, responseparser1.status, responseparser1.resultCode);
			if (this.result.isReady())
				owner.state = 2;
			else {
				owner.resultCode = responseparser1.resultCode;
				owner.state = 3;
			}
			display.setCurrent(owner);
		} catch (Exception exception) {
			exception.printStackTrace();
		}

	}

	public final void start2(Display display, ActivationCanvas owner) {
		this.display = display;
		this.owner = owner;
		new Thread(this).start();
	}

	public HttpFetcher(String command, String phoneNumber, String account,
			String token, String channel, boolean postMode) {
		this.serverName = command;
		this.phoneNumber = phoneNumber;
		this.account = account;
		this.token = token;
		this.channel = channel;
		this.postMode = postMode;
	}

	public HttpFetcher() {
		this.serverName = "http://wap.activation.example";
	}
}
