package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the app's web server: user data sync (UDS), each user's items held in
 * memory with a change counter, and the uploaded track files, kept in the data dir.
 */
public class UdsEndpoints {

	/** The latest change of an item: the device's notice (uuid, type, action, time, item), its device and counter. */
	private static final class Change {
		Map<String, Object> notice;
		String device;
		long seq;
	}

	/** Each user's items by uuid, in the order of their latest change. */
	private static final Map<String, LinkedHashMap<String, Change>> USERS = new HashMap<>();
	private static long sSeq;
	private static File sTrackDir;

	public static void register(HttpServer server, File dataDir) {
		synchronized (USERS) {
			USERS.clear();
			sSeq = 0;
		}
		sTrackDir = new File(dataDir, "tracks");
		sTrackDir.mkdirs();
		server.createContext("/uds/", UdsEndpoints::uds);
	}

	/** The latest change of the item with this uuid (any user's) as JSON, or null. */
	public static String getChange(String uuid) {
		synchronized (USERS) {
			for (Map<String, Change> items : USERS.values())
				if (items.containsKey(uuid))
					return write(items.get(uuid).notice);
		}
		return null;
	}

	/** The uploaded track file of this name, or null. */
	public static File getTrack(String name) {
		File f = new File(sTrackDir, name);
		return f.isFile() ? f : null;
	}

	private static void uds(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (!"POST".equals(ex.getRequestMethod()))
			StubServer.send(ex, 405, StubServer.json("error", "POST only"));
		else if (path.equals("/uds/sync")) {
			String res = sync(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			StubServer.send(ex, res == null ? 400 : 200, res == null ? StubServer.json("error", "bad request") : res);
		} else if (path.startsWith("/uds/track/") && path.length() > 11) {
			File f = new File(sTrackDir, new File(path).getName());
			Files.write(f.toPath(), ex.getRequestBody().readAllBytes());
			StubServer.send(ex, 200, StubServer.json("stored", f.length()));
		} else
			StubServer.send(ex, 404, StubServer.json("error", "no such endpoint"));
	}

	/**
	 * POST /uds/sync {device, user, since, changes: [{uuid, type, action, time, item}]}: each change
	 * becomes its item's latest under the next counter; the answer is {time (s), seq (the counter now),
	 * changes: the user's latest changes after since made by other devices}; null for a bad body.
	 */
	@SuppressWarnings("unchecked")
	public static String sync(String body) {
		List<Change> mine = new ArrayList<>();
		String device, user;
		long since;
		try {
			Map<String, Object> req = (Map<String, Object>) parse(body, new int[1]);
			device = String.valueOf(req.get("device"));
			user = String.valueOf(req.getOrDefault("user", ""));
			since = ((Number) req.getOrDefault("since", 0L)).longValue();
			for (Object o : (List<Object>) req.getOrDefault("changes", new ArrayList<>())) {
				Change c = new Change();
				c.notice = (Map<String, Object>) o;
				c.device = device;
				if (!(c.notice.get("uuid") instanceof String) || !(c.notice.get("action") instanceof Number))
					return null;
				mine.add(c);
			}
		} catch (RuntimeException e) {
			return null;
		}
		StringBuilder s = new StringBuilder();
		synchronized (USERS) {
			LinkedHashMap<String, Change> items = USERS.computeIfAbsent(user, k -> new LinkedHashMap<>());
			for (Change c : mine) {
				c.seq = ++sSeq;
				items.remove(c.notice.get("uuid"));
				items.put((String) c.notice.get("uuid"), c);
			}
			for (Change c : items.values())
				if (c.seq > since && !c.device.equals(device))
					s.append(s.length() == 0 ? "" : ",").append(write(c.notice));
			return "{\"time\":" + System.currentTimeMillis() / 1000 + ",\"seq\":" + sSeq + ",\"changes\":[" + s + "]}";
		}
	}

	/** The JSON value at pos[0] of s (moving pos past it): Map, List, String, Long, Double, Boolean or null. */
	static Object parse(String s, int[] pos) {
		char ch = skip(s, pos);
		if (ch == '{' || ch == '[') {
			Map<String, Object> m = new LinkedHashMap<>();
			List<Object> l = new ArrayList<>();
			pos[0]++;
			while (skip(s, pos) != (ch == '{' ? '}' : ']')) {
				if (ch == '[')
					l.add(parse(s, pos));
				else {
					String k = (String) parse(s, pos);
					if (skip(s, pos) != ':')
						throw new IllegalArgumentException("':' expected at " + pos[0]);
					pos[0]++;
					m.put(k, parse(s, pos));
				}
				if (skip(s, pos) == ',')
					pos[0]++;
			}
			pos[0]++;
			return ch == '{' ? m : l;
		}
		if (ch == '"') {
			StringBuilder b = new StringBuilder();
			for (pos[0]++; s.charAt(pos[0]) != '"'; pos[0]++) {
				char x = s.charAt(pos[0]);
				if (x == '\\') {
					x = s.charAt(++pos[0]);
					if (x == 'u') {
						x = (char) Integer.parseInt(s.substring(pos[0] + 1, pos[0] + 5), 16);
						pos[0] += 4;
					} else
						x = x == 'n' ? '\n' : x == 't' ? '\t' : x == 'r' ? '\r' : x == 'b' ? '\b' : x == 'f' ? '\f' : x;
				}
				b.append(x);
			}
			pos[0]++;
			return b.toString();
		}
		int start = pos[0];
		while (pos[0] < s.length() && ",:}] \t\r\n".indexOf(s.charAt(pos[0])) < 0)
			pos[0]++;
		String t = s.substring(start, pos[0]);
		if (t.equals("null") || t.equals("true") || t.equals("false"))
			return t.equals("null") ? null : Boolean.valueOf(t);
		return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : Double.valueOf(t);
	}

	private static char skip(String s, int[] pos) {
		while (Character.isWhitespace(s.charAt(pos[0])))
			pos[0]++;
		return s.charAt(pos[0]);
	}

	/** The value as JSON. */
	static String write(Object v) {
		StringBuilder s = new StringBuilder();
		if (v instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
				s.append(s.length() == 0 ? "" : ",").append(write(e.getKey())).append(':').append(write(e.getValue()));
			return "{" + s + "}";
		}
		if (v instanceof List) {
			for (Object o : (List<?>) v)
				s.append(s.length() == 0 ? "" : ",").append(write(o));
			return "[" + s + "]";
		}
		return v instanceof String ? StubServer.quote(v) : String.valueOf(v);
	}
}
