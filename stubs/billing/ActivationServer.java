// Stand-in for the paid-activation (billing) server, for tries and tests on this machine only; not
// a billing service. A small HTTP server written from the client's side (HttpFetcher sends
// GET <server>?phone=..&account=..&token=..&channel=.., ResponseParser reads status=..&resultCode=..).
// It prints the fields it receives and always answers unpaid: status=0&resultCode=1323
// (not subscribed). Start: java -cp target/classes billing.ActivationServer [port, default 8642]
package billing;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import com.sun.net.httpserver.HttpServer;

public final class ActivationServer {
	/** The query fields of the last request, in the order received. */
	public static String lastQuery;

	public static HttpServer start(int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			lastQuery = query == null ? "" : URLDecoder.decode(query, "UTF-8");
			System.out.println("activation request: " + lastQuery);
			byte[] body = "status=0&resultCode=1323".getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		start(port);
		System.out.println("activation stand-in on http://127.0.0.1:" + port + "/ (always unpaid, 1323)");
	}
}
