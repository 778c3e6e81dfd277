// Stand-in for the game-ads server (not the real service): a small HTTP server on the settings'
// loopback port. Data: stubs/adserver/ads.json and stubs/adserver/img/*.png, read relative to the
// working directory (the repo root).
package com.duapps.ad.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class AdServerStub {
	private static final File DIR = new File("stubs/adserver");
	private static HttpServer sServer;

	private AdServerStub() {}

	/** Starts serving on the port of baseUrl (e.g. "http://127.0.0.1:18080"); does nothing when running. */
	public static synchronized void start(String baseUrl) {
		if (sServer != null) return;
		int port = URI.create(baseUrl).getPort();
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange ex) throws IOException {
					try {
						serve(ex);
					} catch (Exception e) {
						send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
					} finally {
						ex.close();
					}
				}
			});
			server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "AdServerStub");
					t.setDaemon(true);
					return t;
				}
			}));
			server.start();
			sServer = server;
		} catch (BindException e) {
			// Already served on this port (e.g. started from another test class loader).
			System.err.println("AdServerStub: port " + port + " in use: " + e.getMessage());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static synchronized void stop() {
		if (sServer != null) {
			sServer.stop(0);
			sServer = null;
		}
	}

	private static void serve(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String host = "http://" + ex.getRequestHeaders().getFirst("Host");
		if ("/ads".equals(path)) {
			int sid = toInt(q.get("sid"), 0);
			int page = Math.max(1, toInt(q.get("page"), 1));
			int size = Math.max(1, toInt(q.get("size"), 10));
			JSONArray all = ads();
			JSONArray out = new JSONArray();
			int total = 0;
			for (int i = 0; i < all.length(); i++) {
				JSONObject a = all.getJSONObject(i);
				if (a.getInt("sid") != sid) continue;
				total++;
				if (total > (page - 1) * size && total <= page * size) {
					JSONObject o = new JSONObject(a.toString());
					o.put("icon", host + "/img/" + a.getString("icon"));
					o.put("image", host + "/img/" + a.getString("image"));
					o.put("clickUrl", host + "/click?id=" + a.getLong("id"));
					out.put(o);
				}
			}
			JSONObject body = new JSONObject().put("total", total).put("pageIndex", page)
					.put("pageSize", size).put("ads", out);
			send(ex, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/img/") && path.indexOf('/', 5) < 0 && !path.contains("..")
				&& new File(DIR, "img/" + path.substring(5)).isFile()) {
			send(ex, 200, "image/png", Files.readAllBytes(new File(DIR, "img/" + path.substring(5)).toPath()));
		} else if ("/click".equals(path)) {
			JSONArray all = ads();
			long id = toInt(q.get("id"), -1);
			for (int i = 0; i < all.length(); i++) {
				if (all.getJSONObject(i).getLong("id") == id) {
					ex.getResponseHeaders().set("Location", "market://details?id=" + all.getJSONObject(i).getString("pkg"));
					send(ex, 302, null, new byte[0]);
					return;
				}
			}
			send(ex, 404, "text/plain", "no such ad".getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static JSONArray ads() throws Exception {
		byte[] b = Files.readAllBytes(new File(DIR, "ads.json").toPath());
		return new JSONObject(new String(b, StandardCharsets.UTF_8)).getJSONArray("ads");
	}

	private static Map<String, String> query(String raw) throws Exception {
		Map<String, String> m = new HashMap<String, String>();
		if (raw == null) return m;
		for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		return m;
	}

	private static int toInt(String s, int def) {
		try {
			return s == null ? def : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null) ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
