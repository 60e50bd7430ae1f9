// Stand-in for the statistics server that StatsSender reports to: an HTTP server on
// 127.0.0.1:80 that answers the stats path with 200 and records each request's decoded query.
// stubs/hosts points the stats host at this machine.
package net.jalrilia.FahrplanNG.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatsServerStub {

	public static final String PATH = "/apps/fahrplan/fahrplan_stats.php";

	private final HttpServer server;
	private final List<Map<String, String>> requests = new CopyOnWriteArrayList<Map<String, String>>();

	public StatsServerStub() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
		server.createContext(PATH, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				requests.add(decodeQuery(exchange.getRequestURI().getRawQuery()));
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		server.start();
	}

	/**
	 * The decoded query parameters of each request received, in order.
	 */
	public List<Map<String, String>> getRequests() {
		return requests;
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, String> decodeQuery(String rawQuery) throws UnsupportedEncodingException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (rawQuery == null) return params;
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return params;
	}
}
