package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's back-end server, which can't be had here. It serves the files under
 * stubs/backend/www on localhost:8765 (where src/main/assets/config.json points), answers the push
 * POST and the credits POST, and records every request. Credits answer unpaid until a test calls
 * confirmPurchases(true); an edition bought that way then reads "can_read": true.
 */
public class Backend {
	public static final int PORT = 8765;
	public static final List<Request> requests = new CopyOnWriteArrayList<Request>();
	private static final Set<String> paid = ConcurrentHashMap.newKeySet();
	private static volatile boolean confirmPurchases = false;
	private static HttpServer server;

	public static class Request {
		public final String method, path, body;
		public final Headers headers;

		Request(String method, String path, Headers headers, String body) {
			this.method = method;
			this.path = path;
			this.headers = headers;
			this.body = body;
		}
	}

	/**
	 * false also forgets the editions bought.
	 */
	public static void confirmPurchases(boolean confirm) {
		confirmPurchases = confirm;
		if (!confirm) paid.clear();
	}

	public static synchronized void start(File folder) throws IOException {
		if (server != null) return;
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			requests.add(new Request(exchange.getRequestMethod(), path, exchange.getRequestHeaders(), body));
			File file = new File(folder, path);
			String edition = file.getName().replace(".json", "");
			byte[] answer = "{\"success\":true}".getBytes(StandardCharsets.UTF_8);
			int status = 200;
			if (path.endsWith("/credits")) {
				edition = file.getParentFile().getName();
				if (confirmPurchases) paid.add(edition);
				answer = ("{\"success\":" + confirmPurchases + "}").getBytes(StandardCharsets.UTF_8);
			} else if (file.isFile()) {
				answer = Files.readAllBytes(file.toPath());
				if (paid.contains(edition)) {
					answer = new String(answer, StandardCharsets.UTF_8).replace("\"can_read\": false", "\"can_read\": true").getBytes(StandardCharsets.UTF_8);
				}
			} else if (!path.endsWith("/push")) {
				status = 404;
				answer = "Not found".getBytes(StandardCharsets.UTF_8);
			}
			exchange.sendResponseHeaders(status, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
	}
}
