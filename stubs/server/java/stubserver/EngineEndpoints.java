package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Part of the stand-in for the app's web server: what the chart engine stand-in (stubs/navnative)
 * fetches. Products and their resources (made on the fly), purchase registration (kept in the data
 * dir), region archives, basemaps and tiles made from the regions and items below, the remote
 * configuration map and tile update info. Every request carries an issued app token.
 */
public class EngineEndpoints {

	/** Region definitions, as the asset basemap/RPDs.zip holds them: CODE SOUTH WEST NORTH EAST (degrees). */
	static final String REGIONS = "# CODE SOUTH WEST NORTH EAST (degrees), one rectangle a line\n"
			+ "EU_001 27 -32 72 45\nUKHO_001 49 -11 61 8\nKMS_001 54 7 58 16\nKMS_001 59 -74 84 -10\n"
			+ "USHMP_001 24 -125 50 -66\nUSHMP_001 18 -161 23 -154\nUSCHMP_001 24 -141 84 -52\nCSAMERICA_001 -56 -118 33 -34\n"
			+ "OCEANIA_001 -48 110 -9 180\nAFRICA_ASIA_001 -35 -18 38 52\nAFRICA_ASIA_001 -11 52 55 150\n";
	/** Chart items: LAT LON CATEGORY NAME|URL|DETAILS. */
	static final String[] ITEMS = { "44.3035 9.2098 258 Marina di Portofino|nav://marina/portofino|Portofino (GE), VHF 9",
			"44.3300 9.2500 259 Santa Margherita tide|nav://tide/smargherita|High water 10:42, 0.3 m",
			"44.3400 9.2700 260 Tigullio current|nav://current/tigullio|0.5 kn NE",
			"43.5514 7.0190 258 Port Pierre Canto|nav://marina/cannes|Cannes, VHF 9",
			"50.8940 -1.3950 258 Ocean Village Marina|nav://marina/southampton|Southampton, VHF 80",
			"25.7716 -80.1870 258 Miamarina at Bayside|nav://marina/miami|Miami, VHF 16",
			"21.2860 -157.8400 258 Ala Wai Harbor|nav://marina/honolulu|Honolulu, VHF 16" };
	static final String REGIONS_DATE = "2015-01-01T00:00:00Z", CHARTS_DATE = "2015-06-01T00:00:00Z";
	static final int MAX_TILES = 400;
	private static final double R = 6378137.0;

	private static final Map<String, String> TILE_DATES = new ConcurrentHashMap<>();
	private static final Properties PURCHASES = new Properties();
	private static File sPurchases;

	public static void register(HttpServer server, File dataDir) {
		TILE_DATES.clear();
		PURCHASES.clear();
		sPurchases = new File(dataDir, "purchases.properties");
		try (InputStream in = new FileInputStream(sPurchases)) {
			PURCHASES.load(in);
		} catch (IOException e) {
			// no purchases yet
		}
		server.createContext("/products", ex -> handle(ex, EngineEndpoints::products));
		server.createContext("/products/resource", ex -> handle(ex, EngineEndpoints::resource));
		server.createContext("/products/purchase", ex -> handle(ex, EngineEndpoints::purchase));
		server.createContext("/regions", ex -> handle(ex, EngineEndpoints::regions));
		server.createContext("/basemaps", ex -> handle(ex, EngineEndpoints::basemaps));
		server.createContext("/remote_configuration", ex -> handle(ex, EngineEndpoints::remoteConfiguration));
		server.createContext("/tiles", ex -> handle(ex, EngineEndpoints::tiles));
	}

	private static volatile boolean sBasemapsAvailable = true;

	/** Makes the basemaps unavailable (503) or available again, as a test sets it. */
	public static void setBasemapsAvailable(boolean available) {
		sBasemapsAvailable = available;
	}

	/** Publishes a new version of a tile, dated now, for update checks. */
	public static void updateTile(String id) {
		TILE_DATES.put(id, Instant.now().toString());
	}

	interface Handler {
		void handle(HttpExchange ex, Map<String, String> p, String path) throws IOException;
	}

	private static void handle(HttpExchange ex, Handler h) throws IOException {
		Map<String, String> p = StubServer.params(ex);
		if (!StubServer.isValidToken(p.get("token")))
			StubServer.send(ex, 401, StubServer.json("error", "invalid token"));
		else
			h.handle(ex, p, ex.getRequestURI().getPath());
	}

	// ---- products

	/** Store id suffix, name, description, price, region, in-app type (0 one-time, 2 yearly), priority, product id, needed. */
	private static final Object[][] PRODUCTS = {
			{ "eu_001.chart", "Europe charts", "Nautical charts of Europe", "19.99", "EU_001", 0, 10, 4, "" },
			{ "eu_001.npl", "Brinotor+ Europe", "Navigation and updates for the Europe charts", "9.99", "EU_001", 2, 5, 5, "eu_001.chart" },
			{ "ushmp_001.chart", "USA charts", "Nautical charts of the USA and Hawaii", "19.99", "USHMP_001", 0, 10, 4, "" },
			{ "ushmp_001.npl", "Brinotor+ USA", "Navigation and updates for the USA charts", "9.99", "USHMP_001", 2, 5, 5, "ushmp_001.chart" },
			{ "mo", "Map options", "Fishing mode, seabed areas and depth shading", "4.99", "", 0, 3, 1, "" },
			{ "enm", "Navigation module", "Routes with navigation console", "4.99", "", 0, 4, 3, "" },
			{ "weather.app", "Brinotor Weather", "Wind and waves forecasts", "0.00", "", 0, 1, 6, "" } };
	static final String PREFIX = "it.brinotor.singleapp.";

	/** Whose purchases: the user token when given, the app token otherwise. */
	private static String owner(Map<String, String> p) {
		String user = p.getOrDefault("user", "");
		return user.isEmpty() ? "token." + p.get("token") : "user." + user;
	}

	private static Set<String> purchases(String owner) {
		return new HashSet<>(Arrays.asList(PURCHASES.getProperty(owner, "").split(",")));
	}

	/** GET /products : the catalogue, with the caller's purchases marked bought. */
	private static void products(HttpExchange ex, Map<String, String> p, String path) throws IOException {
		Set<String> bought = purchases(owner(p));
		StringBuilder s = new StringBuilder("{\"products\":[");
		for (Object[] r : PRODUCTS) {
			String id = PREFIX + r[0], res = "/products/resources/" + r[0].toString().replace('.', '_');
			s.append(s.charAt(s.length() - 1) == '[' ? "" : ",").append(StubServer.json("mStore_ID", id, "mProduct_Name", r[1],
					"mDescription", r[2], "mPrice", r[3], "mRegion_Code", r[4], "mInApp_Product_Type", r[5], "mPriority", r[6],
					"mBrinotor_Product_Id", r[7], "mIs_Purchasable", true, "mFake", false, "mBought", bought.contains(id),
					"mExpired", false, "mLocked", false, "mRemaining_Duration", bought.contains(id) && r[5].equals(2) ? 365 : 0, "mTransaction_ID", bought.contains(id) ? owner(p) : "",
					"mIcon_Url", res + "_icon.png", "mVideo_Url", ""));
			s.setLength(s.length() - 1);
			s.append(",\"mScreenshot_Urls_Vector\":[\"").append(res).append("_screenshot1.png\",\"").append(res).append("_screenshot2.png\"]");
			s.append(",\"mNeeds_Product_Vector\":[").append(r[8].equals("") ? "" : "\"" + PREFIX + r[8] + "\"").append("]}");
		}
		StubServer.send(ex, 200, s.append("]}").toString());
	}

	/** GET /products/resource?url= : a PNG made for the resource (icons 64 px, screenshots 320x480). */
	private static void resource(HttpExchange ex, Map<String, String> p, String path) throws IOException {
		String url = p.getOrDefault("url", "");
		boolean icon = url.contains("icon");
		BufferedImage img = new BufferedImage(icon ? 64 : 320, icon ? 64 : 480, BufferedImage.TYPE_INT_RGB);
		int color = url.hashCode() & 0xFFFFFF;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				img.setRGB(x, y, color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		StubServer.send(ex, 200, "image/png", out.toByteArray());
	}

	/**
	 * POST /products/purchase (kind store with a receipt naming the product, or bundle for an old
	 * bundle chart) and /products/purchase/delete : registers or removes the caller's purchase.
	 */
	private static void purchase(HttpExchange ex, Map<String, String> p, String path) throws IOException {
		String id = p.getOrDefault("store_id", ""), kind = p.getOrDefault("kind", "");
		boolean delete = path.endsWith("/delete");
		boolean known = Arrays.stream(PRODUCTS).anyMatch(r -> id.equals(PREFIX + r[0])) || id.contains(".oldsingleapp");
		if (!delete && !(known && (kind.equals("store") && p.getOrDefault("receipt", "").contains(id)
				|| kind.equals("bundle") && id.contains(".oldsingleapp")))) {
			StubServer.send(ex, 403, StubServer.json("error", "purchase not verified"));
			return;
		}
		synchronized (PURCHASES) {
			Set<String> s = purchases(owner(p));
			s.remove("");
			if (delete)
				s.remove(id);
			else
				s.add(id);
			PURCHASES.setProperty(owner(p), String.join(",", s));
			try (OutputStream o = new FileOutputStream(sPurchases)) {
				PURCHASES.store(o, "purchases by owner");
			}
		}
		StubServer.send(ex, 200, StubServer.json("store_id", id, "bought", !delete));
	}

	// ---- regions and basemaps

	/** Region rectangles (s, w, n, e) by code. */
	static Map<String, List<double[]>> regions() {
		Map<String, List<double[]>> m = new TreeMap<>();
		for (String line : REGIONS.split("\n"))
			if (!line.startsWith("#")) {
				String[] t = line.split(" ");
				m.computeIfAbsent(t[0], k -> new ArrayList<>()).add(new double[] { Double.parseDouble(t[1]),
						Double.parseDouble(t[2]), Double.parseDouble(t[3]), Double.parseDouble(t[4]) });
			}
		return m;
	}

	private static byte[] zip(String name, String content) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(out)) {
			z.putNextEntry(new ZipEntry(name));
			z.write(content.getBytes(StandardCharsets.UTF_8));
		}
		return out.toByteArray();
	}

	/** Chart text of the rectangles (s, w, n, e) with the items inside them. */
	static String chart(List<double[]> rects) {
		StringBuilder s = new StringBuilder("# chart\n");
		for (double[] r : rects)
			s.append(String.format(java.util.Locale.US, "bounds %s %s %s %s\n", r[0], r[1], r[2], r[3]));
		for (String item : ITEMS) {
			String[] t = item.split(" ");
			double lat = Double.parseDouble(t[0]), lon = Double.parseDouble(t[1]);
			if (rects.stream().anyMatch(r -> r[0] <= lat && lat < r[2] && r[1] <= lon && lon < r[3]))
				s.append("item ").append(item).append('\n');
		}
		return s.toString();
	}

	/** GET /regions : {"archives":[{name, date}]}; GET /regions/RPDs.zip : the archive. */
	private static void regions(HttpExchange ex, Map<String, String> p, String path) throws IOException {
		if (path.equals("/regions") || path.equals("/regions/"))
			StubServer.send(ex, 200, "{\"archives\":[" + StubServer.json("name", "RPDs.zip", "date", REGIONS_DATE) + "]}");
		else if (path.equals("/regions/RPDs.zip"))
			StubServer.send(ex, 200, "application/zip", zip("regions.rpd", REGIONS));
		else
			StubServer.send(ex, 404, StubServer.json("error", "no such archive"));
	}

	/** GET /basemaps?regions=A,B : {"basemaps":[{name, date, size}]}; GET /basemaps/CODE.zip : CODE.nv2 zipped. */
	private static void basemaps(HttpExchange ex, Map<String, String> p, String path) throws IOException {
		if (!sBasemapsAvailable) {
			StubServer.send(ex, 503, StubServer.json("error", "basemaps unavailable"));
			return;
		}
		Map<String, List<double[]>> regions = regions();
		if (path.equals("/basemaps") || path.equals("/basemaps/")) {
			StringBuilder s = new StringBuilder();
			for (String code : p.getOrDefault("regions", "").split(","))
				if (regions.containsKey(code))
					s.append(s.length() == 0 ? "" : ",").append(StubServer.json("name", code + ".zip", "date", CHARTS_DATE, "size",
							zip(code + ".nv2", chart(regions.get(code))).length));
			StubServer.send(ex, 200, "{\"basemaps\":[" + s + "]}");
			return;
		}
		String code = path.substring("/basemaps/".length()).replace(".zip", "");
		if (regions.containsKey(code))
			StubServer.send(ex, 200, "application/zip", zip(code + ".nv2", chart(regions.get(code))));
		else
			StubServer.send(ex, 404, StubServer.json("error", "no such basemap"));
	}

	/** GET /remote_configuration : the server addresses the app uses, for this server. */
	private static void remoteConfiguration(HttpExchange ex, Map<String, String> p, String path) throws IOException {
		String base = "http://" + ex.getRequestHeaders().getFirst("Host");
		StubServer.send(ex, 200, StubServer.json("base_url", base, "ugc_url", base + "/ugc", "tiles_url", base + "/tiles",
				"newsstand_url", base + "/newsstand", "app", p.getOrDefault("app", ""), "lang", p.getOrDefault("lang", "EN")));
	}

	// ---- tiles: 1 degree cells of the regions, NV2 for all, UGD for premium users (mode 1)

	private static double lat(double y) {
		return Math.toDegrees(2 * Math.atan(Math.exp(y / R)) - Math.PI / 2);
	}

	private static int mx(double lon) {
		return (int) (Math.toRadians(lon) * R);
	}

	private static int my(double lat) {
		return (int) (Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) * R);
	}

	/** A tile id TYPE_LAT_LON, its cell's south-west corner, as the JSON the engine reads. */
	private static String tile(String id) {
		String[] t = id.split("_");
		int lat = Integer.parseInt(t[1]), lon = Integer.parseInt(t[2]);
		return StubServer.json("id", id, "type", t[0], "west", mx(lon), "south", my(lat), "east", mx(lon + 1), "north", my(lat + 1),
				"date", TILE_DATES.getOrDefault(id, CHARTS_DATE), "size", tileData(id).length);
	}

	private static byte[] tileData(String id) {
		String[] t = id.split("_");
		double lat = Integer.parseInt(t[1]), lon = Integer.parseInt(t[2]);
		return chart(List.of(new double[] { lat, lon, lat + 1, lon + 1 })).replace("# chart", "# tile " + id).getBytes(StandardCharsets.UTF_8);
	}

	private static boolean inRegion(int lat, int lon) {
		for (List<double[]> rs : regions().values())
			for (double[] r : rs)
				if (r[0] < lat + 1 && lat < r[2] && r[1] < lon + 1 && lon < r[3])
					return true;
		return false;
	}

	/**
	 * GET /tiles?type=&west=&south=&east=&north= (Mercator metres)&mode= : {"tiles":[...]};
	 * GET /tiles/data?id= : the tile; POST /tiles/updates tiles=ID:DATE,... : {"count","bytes","tiles"}.
	 */
	private static void tiles(HttpExchange ex, Map<String, String> p, String path) throws IOException {
		if (path.equals("/tiles/data")) {
			String id = p.getOrDefault("id", "");
			if (id.matches("(NV2|UGD)_-?\\d+_-?\\d+"))
				StubServer.send(ex, 200, "application/octet-stream", tileData(id));
			else
				StubServer.send(ex, 404, StubServer.json("error", "no such tile"));
			return;
		}
		List<String> out = new ArrayList<>();
		long bytes = 0;
		if (path.equals("/tiles/updates")) {
			for (String have : p.getOrDefault("tiles", "").split(","))
				if (have.contains(":")) {
					String id = have.substring(0, have.indexOf(':'));
					if (TILE_DATES.getOrDefault(id, CHARTS_DATE).compareTo(have.substring(have.indexOf(':') + 1)) > 0) {
						out.add(tile(id));
						bytes += tileData(id).length;
					}
				}
			StubServer.send(ex, 200, "{\"count\":" + out.size() + ",\"bytes\":" + bytes + ",\"tiles\":[" + String.join(",", out) + "]}");
			return;
		}
		String type = p.getOrDefault("type", "NV2");
		int s = (int) Math.floor(lat(Double.parseDouble(p.get("south")))), n = (int) Math.floor(lat(Double.parseDouble(p.get("north"))));
		int w = (int) Math.floor(Math.toDegrees(Double.parseDouble(p.get("west")) / R)), e = (int) Math.floor(Math.toDegrees(Double.parseDouble(p.get("east")) / R));
		if ((long) (n - s + 1) * (e - w + 1) > MAX_TILES) {
			StubServer.send(ex, 413, StubServer.json("error", "area too large"));
			return;
		}
		for (int lat = s; lat <= n; lat++)
			for (int lon = w; lon <= e; lon++)
				if (inRegion(lat, lon))
					for (String k : new String[] { "NV2", "UGD" })
						if ((type.equals(k) || type.equals("BOTH")) && (k.equals("NV2") || "1".equals(p.get("mode"))))
							out.add(tile(k + "_" + lat + "_" + lon));
		StubServer.send(ex, 200, "{\"tiles\":[" + String.join(",", out) + "]}");
	}
}
