/*
 * Stand-in for the ad service: the ad API (ve_info), the ad files and their pv callbacks, and the
 * user statistics servers (register, heartbeat, online). One HTTP server on a loopback port; Java's
 * proxy setting (http.proxyHost, http.proxyPort) points the SDK's requests at it, so it sees their
 * absolute URLs and answers by path. It records and prints each request.
 */
package adservice;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class AdService {
	public static final int HEADER_SIZE = 66;
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	private final List<Object[]> placements = new CopyOnWriteArrayList<Object[]>();
	private final HttpServer server;
	private final String base;

	public AdService() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void place(String mid, String adid, int start, int second, byte[] media) {
		placements.add(new Object[] { mid, adid, start, second, media });
	}

	public void stop() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, String> params = params(query);
		requests.add(path + "?" + query);
		System.out.println("ad service: " + path + "?" + query);
		if (path.equals("/api/ve_info")) {
			String mid = params.get("mid");
			mid = mid.contains("_") ? mid.substring(0, mid.lastIndexOf('_')) : mid;
			List<Map<String, Object>> videos = new ArrayList<Map<String, Object>>();
			for (Object[] p : placements) {
				if (p[0].equals(mid)) {
					String adid = URLEncoder.encode((String) p[1], "utf-8");
					Map<String, Object> video = new LinkedHashMap<String, Object>();
					video.put("adid", p[1]);
					video.put("start", String.valueOf(p[2]));
					video.put("second", String.valueOf(p[3]));
					video.put("url", base + "/ad?adid=" + adid);
					video.put("pv", base + "/pv?adid=" + adid);
					videos.add(video);
				}
			}
			send(exchange, 200, JSON.toJSONString(Map.of("videos", videos)).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/ad")) {
			for (Object[] p : placements) {
				if (p[1].equals(params.get("adid"))) {
					ByteArrayOutputStream file = new ByteArrayOutputStream();
					file.write(new byte[HEADER_SIZE]);
					file.write((byte[]) p[4]);
					send(exchange, 200, file.toByteArray());
					return;
				}
			}
			send(exchange, 404, new byte[0]);
		} else if (path.equals("/heartbeat")) {
			boolean registered = requests.stream().anyMatch(r -> r.startsWith("/register?")
					&& params(r.substring(r.indexOf('?') + 1)).get("user_flag").equals(params.get("user_flag")));
			send(exchange, 200, (registered ? "registered" : "unregistered").getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/register") || path.equals("/online") || path.equals("/pv")) {
			send(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 404, new byte[0]);
		}
	}

	private static Map<String, String> params(String query) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return params;
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
