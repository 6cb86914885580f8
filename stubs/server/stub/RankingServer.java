package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's server, which can't be had. The game reaches it through the JVM's proxy
 * setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so its own URLs stay as they are.
 *
 * rankingreg.php keeps the scores sent per app and mode ("app", e.g. Jansui_1), each under an id,
 * with a comment, and answers OK|entrants|or lower|rank|top 1|top 2|top 3|id|rank among the latest
 * hundred. A score of -1 or getonly=on only reads. getinfo.php answers OK|0|and twenty fields, the
 * text and link of ten notices, from the data file (a notice a line, text and link apart by a tab,
 * \n in the text for a new line).
 *
 * Run: java stubs/server/stub/RankingServer.java [port] [notices file]
 */
public class RankingServer {

	private static class Entry {
		final int id;
		int score;
		String comment = "";
		long order;

		Entry(int id) {
			this.id = id;
		}
	}

	private final Map<String, List<Entry>> apps = new HashMap<String, List<Entry>>();
	private final File notices;
	private final HttpServer server;
	private int lastId;
	private long registrations;

	public RankingServer(int port, File notices) throws IOException {
		this.notices = notices;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		String reply;
		if (path.endsWith("/rankingreg.php")) {
			reply = ranking(query);
		} else if (path.endsWith("/getinfo.php")) {
			reply = info();
		} else {
			reply = "NG|";
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private synchronized String ranking(Map<String, String> query) {
		String app = query.get("app");
		if (app == null || !query.containsKey("score")) {
			return "NG|";
		}
		int score = Integer.parseInt(query.get("score"));
		int id = query.containsKey("id") ? Integer.parseInt(query.get("id")) : 0;
		List<Entry> entries = apps.computeIfAbsent(app, k -> new ArrayList<Entry>());
		Entry mine = null;
		for (Entry entry : entries) {
			if (entry.id == id) {
				mine = entry;
			}
		}
		if (score != -1 && !"on".equals(query.get("getonly"))) {
			if (mine == null) {
				mine = new Entry(id > 0 ? id : ++lastId);
				lastId = Math.max(lastId, mine.id);
				mine.score = score;
				entries.add(mine);
			}
			mine.score = Math.max(mine.score, score);
			mine.order = ++registrations;
			if (query.containsKey("comment")) {
				mine.comment = query.get("comment");
			}
		}
		List<Entry> best = new ArrayList<Entry>(entries);
		best.sort((a, b) -> b.score - a.score);
		int rank = 0;
		int orLower = 0;
		int latest = 0;
		if (mine != null) {
			rank = 1;
			for (Entry entry : entries) {
				rank += entry.score > mine.score ? 1 : 0;
				orLower |= entry != mine && entry.score == mine.score ? 1 : 0;
			}
			List<Entry> recent = new ArrayList<Entry>(entries);
			recent.sort((a, b) -> Long.compare(b.order, a.order));
			latest = 1;
			for (Entry entry : recent.subList(0, Math.min(100, recent.size()))) {
				latest += entry.score > mine.score ? 1 : 0;
			}
		}
		StringBuilder reply = new StringBuilder("OK|" + entries.size() + "|" + orLower + "|" + rank + "|");
		for (int i = 0; i < 3; i++) {
			reply.append(i < best.size() ? best.get(i).score : 0).append('|');
		}
		return reply.append(mine == null ? 0 : mine.id).append('|').append(latest).append('|').toString();
	}

	private String info() throws IOException {
		StringBuilder reply = new StringBuilder("OK|0|");
		List<String> lines = Files.readAllLines(notices.toPath(), StandardCharsets.UTF_8);
		for (int i = 0; i < 10; i++) {
			String[] notice = i < lines.size() ? lines.get(i).split("\t", 2) : new String[0];
			reply.append(notice.length > 0 ? notice[0].replace("\\n", "\n") : "").append('|');
			reply.append(notice.length > 1 ? notice[1] : "").append('|');
		}
		return reply.toString();
	}

	private static Map<String, String> parse(String query) throws UnsupportedEncodingException {
		Map<String, String> values = new LinkedHashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				values.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return values;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File notices = new File(args.length > 1 ? args[1] : "stubs/server/stub/notices.txt");
		RankingServer server = new RankingServer(port, notices);
		server.start();
		System.out.println("game server stand-in on 127.0.0.1:" + server.port());
	}
}
