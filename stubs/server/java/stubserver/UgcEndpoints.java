package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the stand-in for the app's web server: the user-generated changes (UGC) to chart objects,
 * the local banners and the wind model, held in memory. Every request carries an issued app token;
 * UGC edits also need a logged-in user's token.
 */
public class UgcEndpoints {

	/** Distinct users whose spam reports withhold an object from the sync. */
	static final int SPAM_LIMIT = 3;
	/** Distance within which a banner is offered, in km. */
	static final double BANNER_RADIUS_KM = 100;
	/** Wind model: grid cells a side and hours after the start (0..HOURS). */
	static final int GRID = 8, HOURS = 24;
	private static final double R = 6378137.0, MAX_MM = Math.PI * R;

	/** An object users have added or changed; status: added, modified, moved or deleted (previous: before the delete). */
	public static final class UgcObject {
		public String url, data = "", status = "", previous = "";
		public int x, y;
		public final Set<String> spamReporters = new LinkedHashSet<>();

		public String json() {
			return StubServer.json("url", url, "x", x, "y", y, "data", data, "status", status, "previous", previous, "spam", spamReporters.size());
		}
	}

	private static final Map<String, UgcObject> OBJECTS = new ConcurrentHashMap<>();
	/** Banners: id, latitude, longitude, text. */
	private static final List<Object[]> BANNERS = new ArrayList<>();

	/** dataDir is not used: these data live in memory only. */
	public static void register(HttpServer server, File dataDir) {
		OBJECTS.clear();
		BANNERS.clear();
		for (String item : EngineEndpoints.ITEMS) {
			String[] f = item.split(" ", 4), t = f[3].split("\\|");
			BANNERS.add(new Object[] { "b" + BANNERS.size(), Double.parseDouble(f[0]), Double.parseDouble(f[1]), t[0] + " - " + t[2] });
		}
		server.createContext("/ugc/", UgcEndpoints::ugc);
		server.createContext("/banner", UgcEndpoints::banner);
		server.createContext("/wind", UgcEndpoints::wind);
	}

	/** The UGC object with this url, or null. */
	public static UgcObject getObject(String url) {
		return OBJECTS.get(url);
	}

	private static void ugc(HttpExchange ex) throws IOException {
		Map<String, String> p = StubServer.params(ex);
		if (!StubServer.isValidToken(p.get("token"))) {
			StubServer.send(ex, 401, StubServer.json("error", "invalid token"));
			return;
		}
		switch (ex.getRequestURI().getPath()) {
		case "/ugc/sync":
			sync(ex, p);
			return;
		case "/ugc/edit":
			if (!"POST".equals(ex.getRequestMethod()))
				StubServer.send(ex, 405, StubServer.json("error", "POST only"));
			else if (!AccountEndpoints.isValidUserToken(p.get("user_token")))
				StubServer.send(ex, 403, StubServer.json("error", "not logged in"));
			else
				edit(ex, p);
			return;
		default:
			StubServer.send(ex, 404, StubServer.json("error", "no such endpoint"));
		}
	}

	/** GET /ugc/sync?west&south&east&north (map units): the objects in the area not withheld as spam. */
	private static void sync(HttpExchange ex, Map<String, String> p) throws IOException {
		int west, south, east, north;
		try {
			west = Integer.parseInt(p.get("west"));
			south = Integer.parseInt(p.get("south"));
			east = Integer.parseInt(p.get("east"));
			north = Integer.parseInt(p.get("north"));
		} catch (NumberFormatException e) {
			StubServer.send(ex, 400, StubServer.json("error", "west, south, east, north required"));
			return;
		}
		StringBuilder s = new StringBuilder("{\"objects\":[");
		for (UgcObject o : OBJECTS.values())
			synchronized (o) {
				if (o.x >= west && o.x <= east && o.y >= south && o.y <= north && o.spamReporters.size() < SPAM_LIMIT)
					s.append(s.charAt(s.length() - 1) == '[' ? "" : ",").append(o.json());
			}
		StubServer.send(ex, 200, s.append("]}").toString());
	}

	/**
	 * POST /ugc/edit op (add, move, delete, undelete, spam), url, x, y, data: applies a user's edit.
	 * A first edit of a url that is not a user-added object (ugc://) is a change to a chart object.
	 */
	private static void edit(HttpExchange ex, Map<String, String> p) throws IOException {
		String op = p.getOrDefault("op", ""), url = p.get("url");
		int x, y;
		try {
			x = Integer.parseInt(p.getOrDefault("x", "0"));
			y = Integer.parseInt(p.getOrDefault("y", "0"));
		} catch (NumberFormatException e) {
			x = y = Integer.MIN_VALUE;
		}
		if (url == null || url.isEmpty() || x == Integer.MIN_VALUE || !Arrays.asList("add", "move", "delete", "undelete", "spam").contains(op)) {
			StubServer.send(ex, 400, StubServer.json("error", "op, url, x, y required"));
			return;
		}
		UgcObject o = OBJECTS.get(url);
		if (o == null && (op.equals("undelete") || op.equals("spam"))) {
			StubServer.send(ex, 404, StubServer.json("error", "unknown object"));
			return;
		}
		if (o == null) {
			UgcObject n = new UgcObject();
			n.url = url;
			n.x = x;
			n.y = y;
			o = OBJECTS.computeIfAbsent(url, k -> n);
		}
		synchronized (o) {
			switch (op) {
			case "add":
				o.data = p.getOrDefault("data", "");
				o.x = x;
				o.y = y;
				o.status = o.status.equals("added") || o.status.isEmpty() && url.startsWith("ugc://") ? "added" : "modified";
				break;
			case "move":
				o.x = x;
				o.y = y;
				o.status = o.status.equals("added") ? "added" : "moved";
				break;
			case "delete":
				if (!o.status.equals("deleted"))
					o.previous = o.status;
				o.status = "deleted";
				break;
			case "undelete":
				if (!o.status.equals("deleted")) {
					StubServer.send(ex, 409, StubServer.json("error", "not deleted"));
					return;
				}
				o.status = o.previous;
				break;
			case "spam":
				o.spamReporters.add(p.get("user_token"));
				break;
			}
			StubServer.send(ex, 200, o.json());
		}
	}

	/**
	 * GET /banner?lat&lon : the nearest banner within BANNER_RADIUS_KM that this client (cookie
	 * banner_seen) has not been shown yet, as {id, text, link}; 204 when there is none. Once all the
	 * banners near it have been shown, they are offered again.
	 */
	private static void banner(HttpExchange ex) throws IOException {
		Map<String, String> p = StubServer.params(ex);
		String path = ex.getRequestURI().getPath();
		if (path.equals("/banner/page")) {
			for (Object[] b : BANNERS)
				if (b[0].equals(p.get("id"))) {
					StubServer.send(ex, 200, "text/html; charset=UTF-8", ("<html><body><h1>" + b[3] + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
					return;
				}
			StubServer.send(ex, 404, StubServer.json("error", "unknown banner"));
			return;
		}
		if (!StubServer.isValidToken(p.get("token"))) {
			StubServer.send(ex, 401, StubServer.json("error", "invalid token"));
			return;
		}
		final double lat, lon;
		try {
			lat = Double.parseDouble(p.get("lat"));
			lon = Double.parseDouble(p.get("lon"));
		} catch (NullPointerException | NumberFormatException e) {
			StubServer.send(ex, 400, StubServer.json("error", "lat and lon required"));
			return;
		}
		Set<String> seen = new LinkedHashSet<>();
		String cookies = ex.getRequestHeaders().getFirst("Cookie");
		if (cookies != null)
			for (String c : cookies.split(";"))
				if (c.trim().startsWith("banner_seen="))
					seen.addAll(Arrays.asList(c.trim().substring(12).split("\\.")));
		List<Object[]> near = new ArrayList<>();
		for (Object[] b : BANNERS)
			if (km(lat, lon, (Double) b[1], (Double) b[2]) <= BANNER_RADIUS_KM)
				near.add(b);
		near.sort(Comparator.comparingDouble(b -> km(lat, lon, (Double) b[1], (Double) b[2])));
		Object[] best = null;
		for (Object[] b : near)
			if (best == null && !seen.contains(b[0]))
				best = b;
		if (best == null && !near.isEmpty()) {
			seen.clear();
			best = near.get(0);
		}
		if (best == null) {
			StubServer.send(ex, 204, "");
			return;
		}
		seen.add((String) best[0]);
		seen.remove("");
		ex.getResponseHeaders().add("Set-Cookie", "banner_seen=" + String.join(".", seen) + "; Path=/");
		String host = ex.getRequestHeaders().getFirst("Host");
		StubServer.send(ex, 200, StubServer.json("id", best[0], "text", best[3], "link", "http://" + host + "/banner/page?id=" + best[0]));
	}

	private static double km(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
		double h = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
		return 2 * R / 1000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/**
	 * GET /wind?west&south&east&north (map units)&hour (0..HOURS)&start (ms, default: this hour) : the
	 * wind model's hour as a GRID x GRID grid over the area, rows from the north, as u (east) and v
	 * (north) components in m/s. The model: a westerly flow with a low crossing it eastwards.
	 */
	private static void wind(HttpExchange ex) throws IOException {
		Map<String, String> p = StubServer.params(ex);
		if (!StubServer.isValidToken(p.get("token"))) {
			StubServer.send(ex, 401, StubServer.json("error", "invalid token"));
			return;
		}
		double west, south, east, north;
		int hour;
		long start;
		try {
			west = clamp(Double.parseDouble(p.get("west")));
			south = clamp(Double.parseDouble(p.get("south")));
			east = clamp(Double.parseDouble(p.get("east")));
			north = clamp(Double.parseDouble(p.get("north")));
			hour = Integer.parseInt(p.getOrDefault("hour", "0"));
			start = p.containsKey("start") ? Long.parseLong(p.get("start")) : System.currentTimeMillis() / 3600000 * 3600000;
		} catch (NullPointerException | NumberFormatException e) {
			StubServer.send(ex, 400, StubServer.json("error", "west, south, east, north required"));
			return;
		}
		if (hour < 0 || hour > HOURS || east <= west || north <= south) {
			StubServer.send(ex, 400, StubServer.json("error", "bad area or hour"));
			return;
		}
		double t = start / 3600000.0 + hour;
		StringBuilder u = new StringBuilder("["), v = new StringBuilder("[");
		for (int r = 0; r < GRID; r++)
			for (int c = 0; c < GRID; c++) {
				double lon = Math.toDegrees((west + (c + 0.5) * (east - west) / GRID) / R);
				double lat = Math.toDegrees(2 * Math.atan(Math.exp((north - (r + 0.5) * (north - south) / GRID) / R)) - Math.PI / 2);
				double[] w = model(lat, lon, t);
				u.append(r + c == 0 ? "" : ",").append(String.format(java.util.Locale.US, "%.2f", w[0]));
				v.append(r + c == 0 ? "" : ",").append(String.format(java.util.Locale.US, "%.2f", w[1]));
			}
		StubServer.send(ex, 200, StubServer.json("hour", hour, "time", start + hour * 3600000L, "cols", GRID, "rows", GRID, "west", (long) west,
				"south", (long) south, "east", (long) east, "north", (long) north).replaceFirst("}$", ",\"u\":" + u + "],\"v\":" + v + "]}"));
	}

	/** The wind (u, v in m/s) at a place and time (hours since the epoch). */
	static double[] model(double lat, double lon, double t) {
		double u = 6 * Math.cos(Math.toRadians(lat) * 2), v = 2 * Math.sin(Math.toRadians(lon) * 3 + t * 0.1);
		double cLon = (t * 1.5) % 360 - 180, cLat = 45 + 10 * Math.sin(t / 24);
		double dx = (lon - cLon) * Math.cos(Math.toRadians(lat)), dy = lat - cLat, r2 = dx * dx + dy * dy;
		double s = 12 * Math.exp(-r2 / 200);
		double d = Math.sqrt(r2) + 1e-9;
		return new double[] { u - s * dy / d, v + s * dx / d };
	}

	private static double clamp(double mm) {
		return Math.max(-MAX_MM, Math.min(MAX_MM, mm));
	}
}
