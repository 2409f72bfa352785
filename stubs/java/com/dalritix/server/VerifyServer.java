/*
 * Stand-in for the game's purchase verification server: HTTP on the loopback address and a free
 * port. A GET whose payload is Base64 of a purchase JSON holding a purchaseToken, with a
 * non-empty sig, gets {"status":"ok"}; any other gets {"status":"failed"}.
 */
package com.dalritix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VerifyServer implements HttpHandler {
	/** Starts the server; gives its address. */
	public static String start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(
				InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/verify", new VerifyServer());
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/verify";
	}

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		boolean ok;
		try {
			ok = !query.get("sig").isEmpty()
					&& new JSONObject(new String(Base64.getDecoder().decode(
							query.get("payload")), "UTF-8")).has("purchaseToken");
		} catch (Exception e) {
			ok = false;
		}
		byte[] body = ("{\"status\":\"" + (ok ? "ok" : "failed") + "\"}").getBytes();
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
