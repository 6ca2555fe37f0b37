/*
 * Stand-in for the game's web/API server: a small HTTP server on 127.0.0.1 (JDK
 * com.sun.net.httpserver) serving the data folder server/ on the classpath (stubs/resources/server/)
 * by URL path, answering the purchase/subscribe posts and the dummy purchase GETs with 200, and
 * logging each request it handled; a test may hold a path's answers back until it releases them.
 * Port and URLs come from stub-config.properties.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

public class GameServer {

	/** What the server got in one request. */
	public static class Request {
		public final String method, path, query, body;
		public final Map<String, List<String>> headers;

		Request(HttpExchange exchange, String body) {
			method = exchange.getRequestMethod();
			path = exchange.getRequestURI().getPath();
			query = exchange.getRequestURI().getRawQuery();
			headers = new HashMap<String, List<String>>(exchange.getRequestHeaders());
			this.body = body;
		}

		public String getHeader(String name) {
			for (Map.Entry<String, List<String>> e : headers.entrySet()) {
				if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
			}
			return null;
		}
	}

	private static final List<String> DUMMY_PURCHASE_PATHS = Arrays.asList("/native/purchase", "/native/subscribe");

	private final Properties mConfig = loadConfig();
	private final List<String> mPostPaths = Arrays.asList(
			URI.create(mConfig.getProperty("purchase.post.url")).getPath(),
			URI.create(mConfig.getProperty("subscribe.post.url")).getPath());
	private final List<Request> mRequests = Collections.synchronizedList(new ArrayList<Request>());
	private final Map<String, Integer> mStatus = Collections.synchronizedMap(new HashMap<String, Integer>());
	private final Map<String, String> mOverride = Collections.synchronizedMap(new HashMap<String, String>());
	private final List<String> mHeld = new ArrayList<String>();
	private HttpServer mServer;

	public static Properties loadConfig() {
		Properties config = new Properties();
		try (InputStream in = GameServer.class.getClassLoader().getResourceAsStream("stub-config.properties")) {
			if (in == null) {
				throw new IOException("not on the classpath");
			}
			config.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("stub-config.properties unreadable", e);
		}
		return config;
	}

	public int getPort() {
		return Integer.parseInt(mConfig.getProperty("server.port"));
	}

	public synchronized GameServer start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", getPort()), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				GameServer.this.handle(exchange);
			}
		});
		// A held answer must not keep the others waiting.
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.start();
		System.out.println("[game_server] listening on 127.0.0.1:" + getPort());
		return this;
	}

	public synchronized void stop() {
		synchronized (mHeld) {
			mHeld.clear();
			mHeld.notifyAll();
		}
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
	}

	/** "METHOD path" of each request handled so far, oldest first. */
	public List<String> getRequests() {
		List<String> result = new ArrayList<String>();
		synchronized (mRequests) {
			for (Request r : mRequests) result.add(r.method + " " + r.path);
		}
		return result;
	}

	/** The last request made to the path, or null. */
	public Request getLastRequest(String path) {
		synchronized (mRequests) {
			for (int i = mRequests.size() - 1; i >= 0; i--) {
				if (mRequests.get(i).path.equals(path)) return mRequests.get(i);
			}
		}
		return null;
	}

	/** Makes the path answer this HTTP status (an error, say) instead of its data. */
	public void setStatus(String path, int status) {
		mStatus.put(path, status);
	}

	/** Makes the path answer 200 with this body (a maintenance answer, say) instead of its data. */
	public void setOverride(String path, String body) {
		mOverride.put(path, body);
	}

	/** Makes the path's answers wait until release(path) (a slow answer, say); the request is logged at once. */
	public void hold(String path) {
		synchronized (mHeld) {
			mHeld.add(path);
		}
	}

	/** Lets the held answers of the path go out. */
	public void release(String path) {
		synchronized (mHeld) {
			mHeld.remove(path);
			mHeld.notifyAll();
		}
	}

	/** Forgets the requests, statuses, overrides and holds. */
	public void reset() {
		mRequests.clear();
		mStatus.clear();
		mOverride.clear();
		synchronized (mHeld) {
			mHeld.clear();
			mHeld.notifyAll();
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		Request request = new Request(exchange, body);
		mRequests.add(request);
		String path = request.path;
		synchronized (mHeld) {
			while (mHeld.contains(path)) {
				try {
					mHeld.wait();
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] answer;
		if (mStatus.containsKey(path)) {
			status = mStatus.get(path);
			answer = ("{\"error\":\"status " + status + "\"}").getBytes(StandardCharsets.UTF_8);
		} else if (mOverride.containsKey(path)) {
			answer = mOverride.get(path).getBytes(StandardCharsets.UTF_8);
		} else if (mPostPaths.contains(path) && "POST".equals(request.method)
				|| DUMMY_PURCHASE_PATHS.contains(path) && "GET".equals(request.method)) {
			answer = ("{\"result\":\"ok\",\"received\":\"" + request.method + " " + path + "\"}").getBytes(StandardCharsets.UTF_8);
		} else {
			// A folder path answers its index.json or index.html; other paths need a file extension.
			boolean folder = path.endsWith("/");
			boolean servable = !path.contains("..") && (folder || path.matches(".*\\.\\w+"));
			String file = "server" + path + (folder ? "index.json" : "");
			answer = servable ? readData(file) : null;
			if (answer == null && servable && folder) {
				answer = readData(file = "server" + path + "index.html");
			}
			if (answer == null) {
				status = 404;
				answer = "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
			} else if (file.endsWith(".html") || file.endsWith(".json")) {
				type = file.endsWith(".html") ? "text/html; charset=utf-8" : type;
				String text = new String(answer, StandardCharsets.UTF_8);
				answer = text.replace("${site.url}", mConfig.getProperty("site.url")).getBytes(StandardCharsets.UTF_8);
			} else {
				type = file.endsWith(".zip") ? "application/zip" : file.endsWith(".png") ? "image/png" : "application/octet-stream";
			}
		}
		System.out.println("[game_server] " + request.method + " " + path + (request.query != null ? "?" + request.query : "")
				+ (body.isEmpty() ? "" : " body:" + body) + " -> " + status);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private static byte[] readData(String resource) throws IOException {
		try (InputStream in = GameServer.class.getClassLoader().getResourceAsStream(resource)) {
			return in == null ? null : readAll(in);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
