package navnative;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import galberio.navinterface.NavContext;
import galberio.navinterface.NavGeoRect;
import galberio.NavGeoPoint;
import galberio.navnetwork.NavTileManagerListener;
import galberio.navtrack.Track;
import galberio.navtrack.TrackPoint;
import galberio.navtrack.TrackSegment;
import it.brinotor.utils.MercatorPoint;
import it.brinotor.utils.MercatorRect;
import it.brinotor.utils.StringRef;

/**
 * Stand-in for the native chart engine (libnavnative.so), which can't be had. The C library beside
 * this source binds every native method of the app's engine classes and forwards each call to the
 * static method here named module_method (rf region filter, bm basemaps, rc remote configuration,
 * tm tile manager, nt NavTile, ip in-app products, nm NavManager, sm search, tr track), the receiver
 * (object or class) first. It keeps what it is given, draws a plain chart (sea, chart coverage,
 * graticule, items, the user's UGC objects), works in spherical Mercator metres, fetches from the
 * server replacement and answers through the callbacks the Java side declares.
 * Chart files (.nv2) and region files (.rpd, in zip archives) are text: "bounds S W N E" (degrees),
 * "item LAT LON CATEGORY NAME|URL|DETAILS", and "CODE S W N E" for regions.
 */
public final class Engine {

	private static final String TAG = "navnative";
	private static final double R = 6378137.0;
	private static final int SEA = 0xFF9CC8E8, CHART = 0xFFD2E6F5, GRID = 0xFF5A7890, ITEM = 0xFFD02020, UGC = 0xFF20A040;
	private static final AtomicInteger IDS = new AtomicInteger(1);
	private static final ExecutorService WORKER = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "navnative");
		t.setDaemon(true);
		return t;
	});

	private Engine() {
	}

	/** The JNI descriptor of the method called name, for the C side's lookup. */
	public static String sig(String name) {
		for (Method m : Engine.class.getDeclaredMethods())
			if (m.getName().equals(name)) {
				StringBuilder s = new StringBuilder("(");
				for (Class<?> p : m.getParameterTypes())
					s.append(desc(p));
				return s.append(')').append(desc(m.getReturnType())).toString();
			}
		throw new IllegalArgumentException("No engine method " + name);
	}

	private static String desc(Class<?> c) {
		if (c.isArray())
			return "[" + desc(c.getComponentType());
		if (!c.isPrimitive())
			return "L" + c.getName().replace('.', '/') + ";";
		return String.valueOf("ZBCSIJFDV".charAt(Arrays.asList(boolean.class, byte.class, char.class, short.class, int.class,
				long.class, float.class, double.class, void.class).indexOf(c)));
	}

	// ---- helpers: reflection, http, zip, Mercator

	/** Calls the method name (any access) of target with args; the callbacks the Java side declares. */
	static Object call(Object target, String name, Object... args) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					try {
						m.setAccessible(true);
						return m.invoke(target, args);
					} catch (InvocationTargetException e) {
						throw new RuntimeException(e.getCause());
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
		throw new IllegalArgumentException("No method " + name + " in " + target.getClass());
	}

	private static Field field(Class<?> c, String name) {
		for (; c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		return null;
	}

	private static void set(Object o, String name, Object value) {
		try {
			field(o.getClass(), name).set(o, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static int getInt(Object o, String name) {
		try {
			return field(o.getClass(), name).getInt(o);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs a request on the engine's thread, a moment after the call that made it has returned, as the engine answers. */
	private static void async(Runnable r) {
		WORKER.execute(() -> {
			try {
				Thread.sleep(20);
				r.run();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (RuntimeException e) {
				Log.e(TAG, "engine request failed", e);
			}
		});
	}

	/** base + path + the query of the name/value pairs. */
	static String url(String base, String path, Object... kv) {
		StringBuilder s = new StringBuilder(base.endsWith("/") ? base.substring(0, base.length() - 1) : base).append(path);
		return kv.length == 0 ? s.toString() : s.append('?').append(form(kv)).toString();
	}

	static String form(Object... kv) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			s.append(i == 0 ? "" : "&").append(kv[i]).append('=')
					.append(URLEncoder.encode(String.valueOf(kv[i + 1] == null ? "" : kv[i + 1]), StandardCharsets.UTF_8));
		return s.toString();
	}

	interface Progress {
		void update(long done, long total);
	}

	/** GET (form null) or POST url; writes the body to out, or returns it when out is null. */
	static byte[] http(String url, String form, File out, Progress progress) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(10000);
		c.setReadTimeout(30000);
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream o = c.getOutputStream()) {
				o.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		if (c.getResponseCode() != 200)
			throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
		long total = c.getContentLengthLong(), done = 0;
		out = out == null ? null : out.getAbsoluteFile();
		if (out != null)
			out.getParentFile().mkdirs();
		ByteArrayOutputStream mem = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream(); OutputStream o = out == null ? mem : new FileOutputStream(out)) {
			byte[] b = new byte[16384];
			for (int n; (n = in.read(b)) > 0; ) {
				o.write(b, 0, n);
				done += n;
				if (progress != null)
					progress.update(done, total < 0 ? done : total);
			}
		}
		return mem.toByteArray();
	}

	static JSONObject json(String url, String form) throws IOException {
		try {
			return new JSONObject(new String(http(url, form, null, null), StandardCharsets.UTF_8));
		} catch (org.json.JSONException e) {
			throw new IOException(e);
		}
	}

	private static void unzip(File zip, File dir) throws IOException {
		try (ZipInputStream z = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
				File f = new File(dir, new File(e.getName()).getName());
				if (e.isDirectory())
					continue;
				dir.mkdirs();
				try (OutputStream o = new FileOutputStream(f)) {
					z.transferTo(o);
				}
			}
		}
	}

	static double mx(double lon) {
		return Math.toRadians(lon) * R;
	}

	static double my(double lat) {
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))) / 2)) * R;
	}

	static double lon(double x) {
		return Math.toDegrees(x / R);
	}

	static double lat(double y) {
		return Math.toDegrees(2 * Math.atan(Math.exp(y / R)) - Math.PI / 2);
	}

	/** A rectangle of degrees (s, w, n, e) in Mercator metres (w, s, e, n). */
	static int[] rect(double s, double w, double n, double e) {
		return new int[] { (int) mx(w), (int) my(s), (int) mx(e), (int) my(n) };
	}

	static boolean intersects(int[] a, int w, int s, int e, int n) {
		return a[0] <= e && a[2] >= w && a[1] <= n && a[3] >= s;
	}

	static boolean contains(int[] a, int x, int y) {
		return a[0] <= x && x <= a[2] && a[1] <= y && y <= a[3];
	}

	// ---- charts (.nv2): coverage rectangles and items

	static final class Item {
		int x, y, category;
		String name, url, details;
	}

	static final class Chart {
		final List<int[]> rects = new ArrayList<>();
		final List<Item> items = new ArrayList<>();
	}

	/** Reads a chart (or tile) file; lines it doesn't know are skipped. */
	static Chart readChart(File f) {
		Chart c = new Chart();
		try {
			for (String line : new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\n")) {
				String[] t = line.trim().split("\\s+", 5);
				try {
					if (t[0].equals("bounds") && t.length == 5)
						c.rects.add(rect(Double.parseDouble(t[1]), Double.parseDouble(t[2]), Double.parseDouble(t[3]), Double.parseDouble(t[4])));
					else if (t[0].equals("item") && t.length == 5) {
						Item i = new Item();
						String[] text = t[4].split("\\|", -1);
						i.x = (int) mx(Double.parseDouble(t[2]));
						i.y = (int) my(Double.parseDouble(t[1]));
						i.category = Integer.parseInt(t[3]);
						i.name = text[0];
						i.url = text.length > 1 ? text[1] : "";
						i.details = text.length > 2 ? text[2] : "";
						c.items.add(i);
					}
				} catch (NumberFormatException e) {
					// not a chart line
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Cannot read chart " + f, e);
		}
		return c;
	}

	// ---- NavManager: map, charts, parameters, coordinates

	private static Object sConfig;
	private static int sMapSize;
	private static ByteBuffer sMapBuffer;
	private static NavContext sContext;
	private static volatile boolean sInitialized, sStop, sUgc;
	private static String sLanguage = "EN";
	private static volatile int[] sArea = { -2000000, -2000000, 2000000, 2000000 };
	private static int sDrawSubset = 1;
	private static int[] sDateTime;
	private static final Map<String, Object> PARAMS = new ConcurrentHashMap<>();
	private static final Map<String, Chart> CHARTS = new ConcurrentHashMap<>();
	private static final List<Item> ITEMS = new CopyOnWriteArrayList<>();
	private static Boolean sRgba;

	static void nm_create(Object self, Object config, int bitmapSize) {
		sConfig = config;
		sMapSize = bitmapSize;
		sMapBuffer = ByteBuffer.allocateDirect(bitmapSize * bitmapSize * 4);
		sContext = new NavContext(IDS.getAndIncrement());
	}

	/** Loads the charts of tilesPath/mbm. */
	static void nm_initNav(Object self, String tilesPath, boolean ugc) {
		File[] files = new File(tilesPath, "mbm").listFiles((d, n) -> n.endsWith(".nv2"));
		if (files != null)
			for (File f : files)
				CHARTS.put(f.getName(), readChart(f));
		rebuildItems();
		sUgc = ugc;
		sInitialized = true;
	}

	private static void rebuildItems() {
		List<Item> all = new ArrayList<>();
		for (Chart c : new TreeMap<>(CHARTS).values())
			all.addAll(c.items);
		ITEMS.clear();
		ITEMS.addAll(all);
	}

	static boolean nm_isInitialized(Object self) {
		return sInitialized;
	}

	static NavContext nm_getDrawNavContext(Object self) {
		return sContext;
	}

	static ByteBuffer nm_getMapBuffer(Object self) {
		return sMapBuffer;
	}

	static void nm_navAddChart(Object self, String path) {
		File f = new File(path);
		CHARTS.put(f.getName(), readChart(f.isAbsolute() ? f : new File(call(sConfig, "getTilesPath") + "mbm", path)));
		rebuildItems();
	}

	static void nm_navRemoveChart(Object self, String name) {
		CHARTS.remove(new File(name).getName());
		rebuildItems();
	}

	static void nm_selectMapArea(Object self, int west, int south, int east, int north) {
		sArea = new int[] { west, south, east, north };
	}

	static void nm_stopDrawing(Object cls) {
		sStop = true;
	}

	static void nm_setDateTime(Object self, int year, int month, int day, int hour, int minutes, int seconds, int millis) {
		sDateTime = new int[] { year, month, day, hour, minutes, seconds, millis };
	}

	static void nm_setParameter(Object self, String key, Object value) {
		PARAMS.put(key, value);
	}

	static void nm_setRegionFilterSubSet(Object self, int subset) {
		sDrawSubset = subset;
	}

	static void nm_syncActivateUgc(Object self, boolean active) {
		sUgc = active;
	}

	static void nm_syncSetLanguage(Object self, String language) {
		sLanguage = language;
	}

	/** True when an item lies in a region of the subset the map is filtered with. */
	private static boolean shown(Item i) {
		return sDrawSubset == 1 || !regionsAt(i.x, i.y, sDrawSubset).isEmpty();
	}

	/**
	 * Draws the selected area into buffer: sea (none when transparent), chart and loaded tile
	 * coverage, a graticule, and the items on the points and tide passes (status 1, 2).
	 */
	static void nm_drawMap(Object self, ByteBuffer buffer, int status, boolean transparent, boolean full) {
		sStop = false;
		int size = sMapSize, a[] = sArea;
		int[] px = new int[size * size];
		double sx = size / (double) Math.max(1, a[2] - a[0]), sy = size / (double) Math.max(1, a[3] - a[1]);
		Arrays.fill(px, transparent ? 0 : SEA);
		List<int[]> cover = new ArrayList<>();
		for (Chart c : CHARTS.values())
			cover.addAll(c.rects);
		for (Tile t : TILES.values())
			if (LOADED.contains(t.id))
				cover.add(t.rect);
		if (!transparent)
			for (int[] r : cover)
				if (intersects(r, a[0], a[1], a[2], a[3]))
					fill(px, size, (int) ((r[0] - a[0]) * sx), size - (int) ((r[3] - a[1]) * sy), (int) ((r[2] - a[0]) * sx), size - (int) ((r[1] - a[1]) * sy), CHART);
		double span = lon(a[2]) - lon(a[0]), step = 30;
		for (double st : new double[] { 30, 10, 5, 2, 1, 0.5, 0.25, 0.1, 0.05, 0.02, 0.01, 0.005, 0.002, 0.001 })
			if (span / st <= 12)
				step = st;
		for (double g = Math.ceil(lon(a[0]) / step) * step; g <= lon(a[2]) && !sStop; g += step) {
			int x = (int) ((mx(g) - a[0]) * sx);
			fill(px, size, x, 0, x + 1, size, GRID);
		}
		for (double g = Math.ceil(lat(a[1]) / step) * step; g <= lat(a[3]) && !sStop; g += step) {
			int y = size - (int) ((my(g) - a[1]) * sy);
			fill(px, size, 0, y, size, y + 1, GRID);
		}
		if (status > 0)
			for (Item i : ITEMS)
				if (shown(i) && contains(a, i.x, i.y)) {
					int x = (int) ((i.x - a[0]) * sx), y = size - (int) ((i.y - a[1]) * sy);
					fill(px, size, x - 3, y - 3, x + 4, y + 4, ITEM);
				}
		JSONObject u = status > 0 ? ugcObjects() : new JSONObject();
		for (java.util.Iterator<String> k = u.keys(); k.hasNext();) {
			JSONObject o = u.optJSONObject(k.next());
			if (o != null && o.has("x") && !o.optString("status").equals("deleted") && contains(a, o.optInt("x"), o.optInt("y"))) {
				int x = (int) ((o.optInt("x") - a[0]) * sx), y = size - (int) ((o.optInt("y") - a[1]) * sy);
				fill(px, size, x - 3, y - 3, x + 4, y + 4, UGC);
			}
		}
		if (sStop)
			return;
		Semaphore sem = drawSemaphore(self);
		sem.acquireUninterruptibly();
		try {
			if (rgbaLayout())
				for (int i = 0; i < px.length; i++)
					px[i] = px[i] & 0xFF00FF00 | (px[i] >> 16) & 0xFF | (px[i] & 0xFF) << 16;
			buffer.order(rgbaLayout() ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
			buffer.position(0);
			buffer.asIntBuffer().put(px);
		} finally {
			sem.release();
		}
	}

	private static Semaphore drawSemaphore(Object navManager) {
		try {
			return (Semaphore) field(navManager.getClass(), "drawSemaphore").get(null);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/** Whether the host's ARGB_8888 bitmaps take their pixels as R,G,B,A bytes (Android) or as ARGB ints. */
	private static synchronized boolean rgbaLayout() {
		if (sRgba == null) {
			Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			b.copyPixelsFromBuffer(ByteBuffer.wrap(new byte[] { 0x11, 0x22, 0x33, (byte) 0xFF }));
			sRgba = b.getPixel(0, 0) == 0xFF112233;
			b.recycle();
		}
		return sRgba;
	}

	private static void fill(int[] px, int size, int x0, int y0, int x1, int y1, int color) {
		for (int y = Math.max(0, y0); y < Math.min(size, y1); y++)
			Arrays.fill(px, y * size + Math.max(0, x0), y * size + Math.max(Math.max(0, x0), Math.min(size, x1)), color);
	}

	static Bitmap nm_getIconForItem(Object self, int index) {
		if (index < 0 || index >= ITEMS.size())
			return null;
		int[] c = new int[32 * 32];
		Arrays.fill(c, 0xFF000000 | (ITEMS.get(index).category * 0x9E3779B1) >>> 8);
		return Bitmap.createBitmap(c, 32, 32, Bitmap.Config.ARGB_8888);
	}

	private static Item item(String url) {
		for (Item i : ITEMS)
			if (i.url.equals(url))
				return i;
		return null;
	}

	static String nm_syncGetDetailedInfoForUrl(Object self, String url, String name, int x, int y, boolean ugc) {
		Item i = item(url);
		return i == null ? "" : i.details;
	}

	/** The UGC objects (url to {url, x, y, data, status}) the app keeps in ugcRoot/ugc.json for the engine, while UGC is on. */
	private static JSONObject ugcObjects() {
		File f = new File(it.brinotor.ApplicationCommonPaths.ugcRoot, "ugc.json");
		try {
			return sUgc && f.exists() ? new JSONObject(new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
		} catch (org.json.JSONException | IOException e) {
			Log.e(TAG, "Cannot read " + f, e);
			return new JSONObject();
		}
	}

	static String nm_syncUgcGetMetainfoForURL(Object cls, String url) {
		Item i = item(url);
		try {
			JSONObject u = ugcObjects().optJSONObject(url);
			return new JSONObject().put("url", url).put("known", i != null || u != null).put("ugc", sUgc)
					.put("name", i == null ? "" : i.name).put("status", u == null ? "" : u.optString("status")).toString();
		} catch (org.json.JSONException e) {
			throw new RuntimeException(e);
		}
	}

	static float nm_syncGetDistance(Object cls, int x1, int y1, int x2, int y2) {
		double p1 = Math.toRadians(lat(y1)), p2 = Math.toRadians(lat(y2)), dl = (x2 - x1) / R;
		double h = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
		return (float) (2 * R * Math.asin(Math.min(1, Math.sqrt(h))) / 1852.0);
	}

	static double nm_syncGetBearing(Object cls, int x1, int y1, int x2, int y2) {
		double p1 = Math.toRadians(lat(y1)), p2 = Math.toRadians(lat(y2)), dl = (x2 - x1) / R;
		double b = Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(p2), Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl)));
		return (b + 360) % 360;
	}

	static void nm_latLongToMm(Object cls, Location location, Point out) {
		out.x = (int) Math.round(mx(location.getLongitude()));
		out.y = (int) Math.round(my(location.getLatitude()));
	}

	static Location nm_mMtoLatLong(Object cls, Point point) {
		Location l = new Location("navnative");
		l.setLatitude(lat(point.y));
		l.setLongitude(lon(point.x));
		return l;
	}

	static void sm_setRegionFilterSubSet(Object self, int subset) {
		sSearchSubset = subset;
	}

	private static int sSearchSubset = 1;

	static String sm_search(Object self, String text, int x, int y, int max) {
		String t = text.toLowerCase(java.util.Locale.ROOT);
		return itemList(i -> (sSearchSubset == 1 || !regionsAt(i.x, i.y, sSearchSubset).isEmpty())
				&& i.name.toLowerCase(java.util.Locale.ROOT).contains(t), x, y, max);
	}

	/** The items within radius of (x, y), then the objects users added there (by their data). */
	static String nm_syncGetQuickInfo(Object self, int x, int y, int radius) {
		try {
			JSONArray a = new JSONArray(itemList(i -> shown(i) && Math.hypot(i.x - x, i.y - y) <= radius, x, y, Integer.MAX_VALUE));
			JSONObject u = ugcObjects();
			for (java.util.Iterator<String> k = u.keys(); k.hasNext();) {
				String url = k.next();
				JSONObject o = u.optJSONObject(url);
				if (o != null && o.has("x") && item(url) == null && Math.hypot(o.optInt("x") - x, o.optInt("y") - y) <= radius)
					a.put(new JSONObject().put("index", -1).put("x", o.optInt("x")).put("y", o.optInt("y")).put("name", o.optString("data"))
							.put("url", url));
			}
			return a.toString();
		} catch (org.json.JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** The items that pass, nearest to (x, y) first, at most max, as JSON (index is the quick info index). */
	private static String itemList(java.util.function.Predicate<Item> pass, int x, int y, int max) {
		List<Integer> found = new ArrayList<>();
		for (int k = 0; k < ITEMS.size(); k++)
			if (pass.test(ITEMS.get(k)))
				found.add(k);
		found.sort(java.util.Comparator.comparingDouble(k -> Math.hypot(ITEMS.get(k).x - x, ITEMS.get(k).y - y)));
		JSONArray a = new JSONArray();
		try {
			for (int k : found.subList(0, Math.min(max, found.size()))) {
				Item i = ITEMS.get(k);
				a.put(new JSONObject().put("index", k).put("x", i.x).put("y", i.y).put("category", i.category)
						.put("name", i.name).put("url", i.url));
			}
		} catch (org.json.JSONException e) {
			throw new RuntimeException(e);
		}
		return a.toString();
	}

	// ---- tracks: records of segment flag, x, y, altitude, time

	private static final int RECORD = 17;

	static boolean tr_open(Track self, String filename) {
		File f = new File(filename).getAbsoluteFile();
		f.getParentFile().mkdirs();
		try {
			return f.isFile() || f.createNewFile();
		} catch (IOException e) {
			return false;
		}
	}

	static synchronized void tr_addPoint(Track self, TrackPoint p, boolean newSegment) {
		File f = new File(self.getFilename());
		try (DataOutputStream o = new DataOutputStream(new FileOutputStream(f, true))) {
			o.writeBoolean(newSegment || f.length() == 0);
			o.writeInt(p.getX());
			o.writeInt(p.getY());
			o.writeInt(getInt(p, "altitude"));
			o.writeInt(getInt(p, "time"));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static int tr_getPointCount(Track self) {
		return (int) (new File(self.getFilename()).length() / RECORD);
	}

	/** The track's points by segment. */
	private static synchronized List<List<int[]>> readTrack(Track self) {
		List<List<int[]>> segs = new ArrayList<>();
		File f = new File(self.getFilename());
		try (DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(new FileInputStream(f)))) {
			for (long i = f.length() / RECORD; i > 0; i--) {
				if (in.readBoolean() || segs.isEmpty())
					segs.add(new ArrayList<>());
				segs.get(segs.size() - 1).add(new int[] { in.readInt(), in.readInt(), in.readInt(), in.readInt() });
			}
		} catch (IOException e) {
			Log.e(TAG, "Cannot read track " + f, e);
		}
		return segs;
	}

	static void tr_getFirstAndLast(Track self, TrackPoint first, TrackPoint last) {
		List<List<int[]>> segs = readTrack(self);
		if (segs.isEmpty())
			return;
		List<int[]> end = segs.get(segs.size() - 1);
		int[][] fl = { segs.get(0).get(0), end.get(end.size() - 1) };
		TrackPoint[] out = { first, last };
		for (int k = 0; k < 2; k++) {
			set(out[k], "x", fl[k][0]);
			set(out[k], "y", fl[k][1]);
			set(out[k], "altitude", fl[k][2]);
			set(out[k], "time", fl[k][3]);
		}
	}

	static void tr_retrieveTrack(Track self, Vector<TrackSegment> segments) {
		segments.clear();
		for (List<int[]> s : readTrack(self)) {
			TrackSegment seg = new TrackSegment();
			for (int[] p : s)
				seg.getPointsInsideSegment().add(new TrackPoint(p[0], p[1], p[2], p[3]));
			segments.add(seg);
		}
	}

	// ---- region filter: regions (Mercator rectangles) from the archives of its path, and subsets

	private static Object sRf;
	private static String sRfPath, sRfServer, sRfToken, sRfApp, sRfVersion;
	private static volatile Map<String, List<int[]>> sRegions = new TreeMap<>();
	private static final Map<Integer, Set<String>> SUBSETS = new ConcurrentHashMap<>();

	static void rf_init(Object receiver, Object self, NavContext context) {
		sRf = self;
	}

	static int rf_Configure(Object self, String app, String version, String language, String destination, String token, int group, String server) {
		sRfApp = app;
		sRfVersion = version;
		sRfPath = destination;
		sRfToken = token;
		sRfServer = server;
		new File(destination).mkdirs();
		loadRegions();
		return new File(destination).isDirectory() ? 0 : 1;
	}

	/** Reads the .rpd files of every archive in the region path. */
	private static void loadRegions() {
		Map<String, List<int[]>> regions = new TreeMap<>();
		File[] zips = new File(sRfPath).listFiles((d, n) -> n.endsWith(".zip"));
		for (File zip : zips == null ? new File[0] : zips)
			try (ZipInputStream z = new ZipInputStream(new FileInputStream(zip))) {
				for (ZipEntry e; (e = z.getNextEntry()) != null; )
					if (e.getName().endsWith(".rpd"))
						for (String line : new String(z.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
							String[] t = line.trim().split("\\s+");
							if (t.length == 5 && !t[0].startsWith("#"))
								regions.computeIfAbsent(t[0], k -> new ArrayList<>()).add(rect(Double.parseDouble(t[1]),
										Double.parseDouble(t[2]), Double.parseDouble(t[3]), Double.parseDouble(t[4])));
						}
			} catch (IOException | NumberFormatException e) {
				Log.e(TAG, "Bad region archive " + zip, e);
			}
		sRegions = regions;
	}

	private static Collection<String> subset(int subset) {
		if (subset == 1)
			return sRegions.keySet();
		Set<String> s = SUBSETS.get(subset);
		return s == null ? new ArrayList<>() : s;
	}

	static boolean rf_addRegion(Object self, String code, int subset) {
		if (subset <= 1)
			return false;
		SUBSETS.computeIfAbsent(subset, k -> ConcurrentHashMap.newKeySet()).add(code);
		return true;
	}

	static boolean rf_removeRegion(Object self, String code, int subset) {
		return subset > 1 && SUBSETS.containsKey(subset) && SUBSETS.get(subset).remove(code);
	}

	static boolean rf_isSet(Object self, int subset, String code) {
		return subset(subset).contains(code);
	}

	static Vector<String> regionsAt(int x, int y, int subset) {
		Vector<String> v = new Vector<>();
		for (String code : subset(subset))
			for (int[] r : sRegions.getOrDefault(code, new ArrayList<>()))
				if (contains(r, x, y) && !v.contains(code))
					v.add(code);
		return v;
	}

	static Vector<String> rf_getRegionListForRect(Object self, MercatorRect rect, int subset) {
		Vector<String> v = new Vector<>();
		for (String code : subset(subset))
			for (int[] r : sRegions.getOrDefault(code, new ArrayList<>()))
				if (intersects(r, rect.west, rect.south, rect.east, rect.north) && !v.contains(code))
					v.add(code);
		return v;
	}

	static Vector<String> rf_getRegionListForPoint(Object self, MercatorPoint point, int subset) {
		return regionsAt(point.x, point.y, subset);
	}

	static boolean rf_doesRegionContainPoint(Object self, String code, MercatorPoint point) {
		for (int[] r : sRegions.getOrDefault(code, new ArrayList<>()))
			if (contains(r, point.x, point.y))
				return true;
		return false;
	}

	static MercatorPoint rf_getCenterForRegion(Object self, String code) {
		List<int[]> rs = sRegions.get(code);
		if (rs == null)
			return null;
		int w = Integer.MAX_VALUE, s = Integer.MAX_VALUE, e = Integer.MIN_VALUE, n = Integer.MIN_VALUE;
		for (int[] r : rs) {
			w = Math.min(w, r[0]);
			s = Math.min(s, r[1]);
			e = Math.max(e, r[2]);
			n = Math.max(n, r[3]);
		}
		return new MercatorPoint(w / 2 + e / 2, s / 2 + n / 2);
	}

	/**
	 * Asks the server for its region archives and fetches those newer than the embedded ones
	 * (status 2 when done, error 1 on failure); false when not configured.
	 */
	static boolean rf_downloadRegions(Object self) {
		if (sRfServer == null)
			return false;
		int req = IDS.getAndIncrement();
		async(() -> {
			try {
				JSONArray list = json(url(sRfServer, "/regions", "token", sRfToken, "app", sRfApp, "version", sRfVersion), null).getJSONArray("archives");
				for (int i = 0; i < list.length(); i++) {
					String name = list.getJSONObject(i).getString("name"), date = list.getJSONObject(i).getString("date");
					StringRef path = new StringRef(), have = new StringRef();
					boolean embedded = (Boolean) call(sRf, "regionsModuleIsEmbedded", name, path, have);
					if (!embedded || have.string == null || have.string.compareTo(date) < 0 || !new File(path.string).isFile()) {
						File tmp = new File(sRfPath, name + ".part");
						http(url(sRfServer, "/regions/" + name, "token", sRfToken), null, tmp, null);
						tmp.renameTo(new File(sRfPath, name));
					}
				}
				loadRegions();
				call(sRf, "regionsModuleDidReceiveStatusUpdateWithReqID", req, 2);
			} catch (IOException | org.json.JSONException e) {
				Log.e(TAG, "Regions download failed", e);
				call(sRf, "regionsModuleDidReceiveErrorUpdateWithReqID", req, 1);
			}
		});
		return true;
	}

	// ---- basemaps: per region chart files, downloaded and handed to the Java side to install

	private static Object sBm;
	private static String sBmDownload, sBmInstall, sBmToken, sBmApp, sBmVersion;
	private static String[] sBmServers;

	static void bm_init(Object receiver, Object self, NavContext context) {
		sBm = self;
	}

	static int bm_Configure(Object self, String bundle, String version, String token, String download, String install, int group, String[] servers) {
		sBmApp = bundle;
		sBmVersion = version;
		sBmToken = token;
		sBmDownload = download;
		sBmInstall = install;
		sBmServers = servers;
		new File(download).mkdirs();
		return servers.length > 0 && new File(download).isDirectory() ? 0 : 1;
	}

	/** The dates of the basemaps this engine installed, by archive name. */
	private static Properties installedBasemaps() {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(sBmInstall, ".installed"))) {
			p.load(in);
		} catch (IOException e) {
			// none installed yet
		}
		return p;
	}

	/**
	 * Starts fetching the basemaps of the regions: those neither embedded nor installed at the server's
	 * date are downloaded (progress), unpacked and handed to basemapsModuleDidReceiveInstallUpdateWithPath;
	 * status 6 at the start, 5 at the end; on failure error 7, then status 7. 0 when started.
	 */
	static int bm_downloadBasemapsForRegions(Object self, String[] regions) {
		if (sBmServers == null)
			return -1;
		if (regions.length == 0)
			return 0;
		int req = IDS.getAndIncrement();
		async(() -> {
			call(sBm, "basemapsModuleDidReceiveStatusUpdateWithReqID", req, 6);
			try {
				JSONArray list = json(url(sBmServers[0], "/basemaps", "regions", String.join(",", regions), "token", sBmToken,
						"app", sBmApp, "version", sBmVersion), null).getJSONArray("basemaps");
				Properties installed = installedBasemaps();
				List<JSONObject> wanted = new ArrayList<>();
				for (int i = 0; i < list.length(); i++) {
					JSONObject b = list.getJSONObject(i);
					String name = b.getString("name"), date = b.getString("date");
					if (installed.getProperty(name, "").compareTo(date) >= 0)
						continue;
					if (!(Boolean) call(sBm, "basemapsModuleIsBasemapEmbedded", name, new StringRef(), new StringRef()))
						wanted.add(b);
				}
				for (JSONObject b : wanted) {
					String name = b.getString("name");
					File zip = new File(sBmDownload, name), dir = new File(sBmDownload, "req" + req);
					http(url(sBmServers[0], "/basemaps/" + name, "token", sBmToken), null, zip,
							(done, total) -> call(sBm, "basemapsModuleDidReceiveProgressUpdateWithReqID", req, (int) done, (int) total));
					unzip(zip, dir);
					zip.delete();
					if ((Boolean) call(sBm, "basemapsModuleDidReceiveInstallUpdateWithPath", dir.getPath() + "/", 0)) {
						installed.setProperty(name, b.getString("date"));
						try (OutputStream o = new FileOutputStream(new File(sBmInstall, ".installed"))) {
							installed.store(o, "basemaps installed by the engine");
						}
					}
					File[] left = dir.listFiles();
					for (File f : left == null ? new File[0] : left)
						f.delete();
					dir.delete();
				}
				call(sBm, "basemapsModuleDidReceiveStatusUpdateWithReqID", req, 5);
			} catch (IOException | org.json.JSONException e) {
				Log.e(TAG, "Basemaps download failed", e);
				call(sBm, "basemapsModuleDidReceiveErrorUpdateWithReqID", req, 7);
				call(sBm, "basemapsModuleDidReceiveStatusUpdateWithReqID", req, 7);
			}
		});
		return 0;
	}

	// ---- remote configuration

	/** Requests the configuration; handleRemoteConfiguration gets it as key/value pairs (status 2), or status 3. */
	static int rc_init(Object self, String server, String app, String token, String version, String language, String os) {
		int req = IDS.getAndIncrement();
		async(() -> {
			Vector<String> pairs = new Vector<>();
			try {
				JSONObject map = json(url(server, "/remote_configuration", "app", app, "token", token, "version", version, "lang", language, "os", os), null);
				for (java.util.Iterator<String> k = map.keys(); k.hasNext(); ) {
					String key = k.next();
					pairs.add(key);
					pairs.add(map.getString(key));
				}
				call(self, "handleRemoteConfiguration", req, 2, 0, pairs);
			} catch (IOException | org.json.JSONException e) {
				Log.e(TAG, "Remote configuration failed", e);
				call(self, "handleRemoteConfiguration", req, 3, 1, pairs);
			}
		});
		return req;
	}

	// ---- tile manager: installed tiles (the coverage database), downloads, updates

	static final class Tile {
		String id, type, date;
		int[] rect;
		long size;
		File file;
	}

	private static NavTileManagerListener sTm;
	private static String sTmPath;
	private static int sTmUserMode;
	/** The centre of the last update check. */
	private static volatile NavGeoPoint sUpdateCentre;
	private static final Map<String, Tile> TILES = new ConcurrentHashMap<>();
	private static final Set<String> LOADED = ConcurrentHashMap.newKeySet();
	private static final AtomicInteger ABORT_ALL = new AtomicInteger();

	static void tm_init(Object self, NavTileManagerListener listener, NavContext context, int width, int height) {
		sTm = listener;
	}

	static int tm_configure(Object self, String app, String version, String language, String destination, String[] keys,
			int[] groups, int userMode, boolean bundleRegions, String embedded) {
		sTmPath = destination;
		sTmUserMode = userMode;
		new File(destination).mkdirs();
		readTileIndex();
		return new File(destination).isDirectory() ? 0 : 1;
	}

	/** Rebuilds the coverage database from the index file. */
	private static synchronized void readTileIndex() {
		TILES.clear();
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(sTmPath, "tiles.idx"))) {
			p.load(in);
		} catch (IOException e) {
			return;
		}
		for (String id : p.stringPropertyNames()) {
			String[] v = p.getProperty(id).split(",");
			Tile t = new Tile();
			t.id = id;
			t.type = v[0];
			t.rect = new int[] { Integer.parseInt(v[1]), Integer.parseInt(v[2]), Integer.parseInt(v[3]), Integer.parseInt(v[4]) };
			t.date = v[5];
			t.size = Long.parseLong(v[6]);
			t.file = new File(new File(sTmPath, t.type), id + ".nv2");
			if (t.file.isFile())
				TILES.put(id, t);
		}
	}

	private static synchronized void writeTileIndex() throws IOException {
		Properties p = new Properties();
		for (Tile t : TILES.values())
			p.setProperty(t.id, t.type + "," + t.rect[0] + "," + t.rect[1] + "," + t.rect[2] + "," + t.rect[3] + "," + t.date + "," + t.size);
		try (OutputStream o = new FileOutputStream(new File(sTmPath, "tiles.idx"))) {
			p.store(o, "tiles installed by the engine");
		}
	}

	static void nt_flushCoverageDB(Object cls, Object type) {
		if (sTmPath != null)
			readTileIndex();
	}

	private static boolean ofType(Tile t, String type) {
		return "BOTH".equals(type) || t.type.equals(type);
	}

	private static String base() {
		return (String) call(sConfig, "getBaseURL");
	}

	private static String token() {
		return (String) call(sConfig, "getToken");
	}

	private static Tile tile(JSONObject o) throws org.json.JSONException {
		Tile t = new Tile();
		t.id = o.getString("id");
		t.type = o.getString("type");
		t.rect = new int[] { o.getInt("west"), o.getInt("south"), o.getInt("east"), o.getInt("north") };
		t.date = o.getString("date");
		t.size = o.getLong("size");
		t.file = new File(new File(sTmPath, t.type), t.id + ".nv2");
		return t;
	}

	/**
	 * Downloads and installs tiles (progress, install updates); false when aborted. With stopAtError
	 * the first failing tile ends it.
	 */
	private static boolean install(int req, List<Tile> tiles, boolean stopAtError) throws IOException {
		int all = ABORT_ALL.get();
		long total = 0, done[] = { 0 };
		for (Tile t : tiles)
			total += t.size;
		final long sum = total;
		sTm.onProgressUpdate(req, 0, sum);
		int installed = 0;
		for (Tile t : tiles) {
			if (ABORT_ALL.get() != all)
				return false;
			long before = done[0];
			try {
				http(url(base(), "/tiles/data", "id", t.id, "token", token()), null, t.file, (d, n) -> {
					done[0] = before + d;
					sTm.onProgressUpdate(req, done[0], sum);
				});
			} catch (IOException e) {
				if (stopAtError)
					throw e;
				continue;
			}
			TILES.put(t.id, t);
			writeTileIndex();
			sTm.onInstallTilesUpdate(++installed, 0);
		}
		sTm.onInstallTilesUpdate(installed, 1);
		return true;
	}

	private static void failed(int req, IOException e) {
		Log.e(TAG, "Tile request " + req + " failed", e);
		sTm.onErrorUpdate(req, new int[] { e.getMessage() != null && e.getMessage().startsWith("HTTP") ? 18 : 17 });
	}

	/**
	 * Asks the server which tiles of the type cover the area and installs them (all, or only the
	 * missing or outdated ones). Status 1 at the start, then 2 done, 3 aborted or 5 nothing to fetch;
	 * errors 17 (network) and 18 (refused). Returns 12: download started.
	 */
	static int tm_requestAreaTiles(Object self, String type, NavGeoPoint lowerLeft, NavGeoPoint upperRight, boolean onlyMissing,
			boolean enqueueIfLoading, boolean stopAfterFirstTile) {
		if (sTmPath == null)
			return -1;
		int req = IDS.getAndIncrement();
		async(() -> {
			sTm.onStatusUpdate(req, 1);
			try {
				JSONArray list = json(url(base(), "/tiles", "type", type, "west", lowerLeft.getX(), "south", lowerLeft.getY(),
						"east", upperRight.getX(), "north", upperRight.getY(), "mode", sTmUserMode, "token", token()), null).getJSONArray("tiles");
				List<Tile> wanted = new ArrayList<>();
				for (int i = 0; i < list.length(); i++) {
					Tile t = tile(list.getJSONObject(i)), have = TILES.get(t.id);
					if (!onlyMissing || have == null || have.date.compareTo(t.date) < 0)
						wanted.add(t);
				}
				sTm.onStatusUpdate(req, wanted.isEmpty() ? 5 : install(req, wanted, stopAfterFirstTile) ? 2 : 3);
			} catch (IOException e) {
				failed(req, e);
			} catch (org.json.JSONException e) {
				failed(req, new IOException(e));
			}
		});
		return 12;
	}

	/** The installed tiles the server has newer versions of. */
	private static List<Tile> updates(String type) throws IOException, org.json.JSONException {
		StringBuilder have = new StringBuilder();
		for (Tile t : TILES.values())
			if (ofType(t, type))
				have.append(have.length() == 0 ? "" : ",").append(t.id).append(':').append(t.date);
		JSONObject o = json(url(base(), "/tiles/updates", "token", token()), form("tiles", have));
		List<Tile> tiles = new ArrayList<>();
		JSONArray a = o.getJSONArray("tiles");
		for (int i = 0; i < a.length(); i++)
			tiles.add(tile(a.getJSONObject(i)));
		sTm.onUpdatesInfoReceived(o.getLong("count"), o.getLong("bytes"));
		return tiles;
	}

	/** Checks the installed tiles of one kind (0 NV2, 1 UGD) for updates: onUpdatesInfoReceived, status 8. */
	static int tm_checkUpdates(Object self, NavGeoPoint center, int preference) {
		int req = IDS.getAndIncrement();
		sUpdateCentre = center;
		async(() -> {
			try {
				updates(preference == 0 ? "NV2" : "UGD");
				sTm.onStatusUpdate(req, 8);
			} catch (IOException e) {
				failed(req, e);
			} catch (org.json.JSONException e) {
				failed(req, new IOException(e));
			}
		});
		return req;
	}

	/** Checks every installed tile for updates and, with download, installs them (status 2, 3 or 8). */
	static int tm_nUpdate(Object self, boolean download) {
		if (sTmPath == null)
			return -1;
		int req = IDS.getAndIncrement();
		async(() -> {
			try {
				List<Tile> tiles = updates("BOTH");
				sTm.onStatusUpdate(req, !download ? 8 : tiles.isEmpty() ? 5 : install(req, tiles, false) ? 2 : 3);
			} catch (IOException e) {
				failed(req, e);
			} catch (org.json.JSONException e) {
				failed(req, new IOException(e));
			}
		});
		return req;
	}

	static void tm_nativeAbortAllRequests(Object self) {
		ABORT_ALL.incrementAndGet();
	}

	static void tm_coverage(Object self, String type, NavGeoPoint bottomLeft, NavGeoPoint upperRight, Vector<NavGeoRect> result) {
		result.clear();
		for (Tile t : TILES.values())
			if (ofType(t, type) && intersects(t.rect, bottomLeft.getX(), bottomLeft.getY(), upperRight.getX(), upperRight.getY()))
				result.add(new NavGeoRect(t.rect[0], t.rect[1], t.rect[2], t.rect[3]));
	}

	/** Loads the installed tiles of the area for drawing; true when some are loaded. */
	static boolean tm_loadTiles(Object self, NavGeoPoint southWest, NavGeoPoint northEast, boolean forcePanoramic) {
		for (Tile t : TILES.values())
			if (intersects(t.rect, southWest.getX(), southWest.getY(), northEast.getX(), northEast.getY()))
				LOADED.add(t.id);
		return !LOADED.isEmpty();
	}

	/** Removes the installed tiles of the type inside the area (status 7); true when some were removed. */
	static boolean tm_uninstallTiles(Object self, String type, NavGeoPoint southWest, NavGeoPoint northEast) {
		int removed = 0;
		for (Tile t : new ArrayList<>(TILES.values()))
			if (ofType(t, type) && t.rect[0] >= southWest.getX() && t.rect[1] >= southWest.getY() && t.rect[2] <= northEast.getX()
					&& t.rect[3] <= northEast.getY()) {
				TILES.remove(t.id);
				LOADED.remove(t.id);
				t.file.delete();
				removed++;
			}
		try {
			writeTileIndex();
		} catch (IOException e) {
			Log.e(TAG, "Cannot write the tile index", e);
		}
		if (sTm != null)
			sTm.onStatusUpdate(IDS.getAndIncrement(), 7);
		return removed > 0;
	}

	// ---- in-app products: catalogue from the server, cached; resources and purchases

	private static Object sIp;
	private static String sIpApp, sIpVersion, sIpToken, sIpUser, sIpDownload, sIpCache, sIpServer;
	private static int sIpPlatform;
	private static Vector<String> sIpUnmanaged;

	static void ip_init(Object receiver, Object self) {
		sIp = self;
	}

	static int ip_configure(Object self, String app, String version, String language, String token, String user, String download,
			String cache, String server, int platform, Vector<String> unmanagedRegions) {
		sIpApp = app;
		sIpVersion = version;
		sIpToken = token;
		sIpUser = user;
		sIpDownload = download;
		sIpCache = cache;
		sIpServer = server;
		sIpPlatform = platform;
		sIpUnmanaged = unmanagedRegions;
		new File(download).mkdirs();
		new File(cache).mkdirs();
		return new File(cache).isDirectory() ? 0 : 1;
	}

	private static File catalogueFile() {
		return new File(sIpCache, "products.json");
	}

	private static JSONArray cachedCatalogue() {
		try {
			return new JSONArray(new String(java.nio.file.Files.readAllBytes(catalogueFile().toPath()), StandardCharsets.UTF_8));
		} catch (IOException | org.json.JSONException e) {
			return new JSONArray();
		}
	}

	/** Sets the fields of product named by the keys of o (String, numbers, booleans, Vector<String>). */
	private static void fill(Object product, JSONObject o) throws org.json.JSONException {
		for (java.util.Iterator<String> k = o.keys(); k.hasNext(); ) {
			String key = k.next();
			Field f = field(product.getClass(), key);
			if (f == null)
				continue;
			Class<?> t = f.getType();
			Object v = t == String.class ? o.getString(key) : t == int.class ? (Object) o.getInt(key) : t == long.class ? (Object) o.getLong(key)
					: t == boolean.class ? (Object) o.getBoolean(key) : t == double.class ? (Object) o.getDouble(key)
					: t == float.class ? (Object) (float) o.getDouble(key) : null;
			if (List.class.isAssignableFrom(t)) {
				Vector<String> vec = new Vector<>();
				JSONArray a = o.getJSONArray(key);
				for (int i = 0; i < a.length(); i++)
					vec.add(a.getString(i));
				v = vec;
			}
			try {
				if (v != null)
					f.set(product, v);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static Vector<Object> products(JSONArray catalogue) {
		Vector<Object> v = new Vector<>();
		try {
			Class<?> c = Class.forName("it.brinotor.navinapp.InAppBillingProduct", true, sIp.getClass().getClassLoader());
			java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor();
			k.setAccessible(true);
			for (int i = 0; i < catalogue.length(); i++) {
				Object p = k.newInstance();
				fill(p, catalogue.getJSONObject(i));
				v.add(p);
			}
		} catch (ReflectiveOperationException | org.json.JSONException e) {
			throw new RuntimeException(e);
		}
		return v;
	}

	/**
	 * Fills out from the cached catalogue when given; otherwise (or with refresh) answers later
	 * through handleProductsList, from the server when refresh is set. Returns the request id.
	 */
	static int ip_getProducts(Object self, Vector<Object> out, int language, boolean refresh) {
		int req = IDS.getAndIncrement();
		if (out != null)
			out.addAll(products(cachedCatalogue()));
		if (out == null || refresh)
			async(() -> {
				JSONArray cached = cachedCatalogue(), catalogue = cached;
				try {
					if (refresh) {
						catalogue = json(url(sIpServer, "/products", "app", sIpApp, "version", sIpVersion, "lang", language, "token", sIpToken,
								"user", sIpUser, "platform", sIpPlatform, "unmanaged", String.join(",", sIpUnmanaged)), null).getJSONArray("products");
						java.nio.file.Files.write(catalogueFile().toPath(), catalogue.toString().getBytes(StandardCharsets.UTF_8));
					}
					call(sIp, "handleProductsList", req, !catalogue.toString().equals(cached.toString()), products(catalogue));
				} catch (IOException | org.json.JSONException e) {
					Log.e(TAG, "Products request failed", e);
					call(sIp, "errorUpdate", req, 1);
				}
			});
		return req;
	}

	/** Downloads each resource of the product under the download path; handleProductResource per file. */
	static int ip_getProductResources(Object self, String storeId, Vector<String> urls) {
		int req = IDS.getAndIncrement();
		List<String> list = new ArrayList<>(urls);
		async(() -> {
			try {
				for (int i = 0; i < list.size(); i++) {
					File f = new File(new File(sIpDownload, storeId), new File(list.get(i)).getName());
					if (!f.isFile())
						http(url(sIpServer, "/products/resource", "store_id", storeId, "url", list.get(i), "token", sIpToken), null, f, null);
					call(sIp, "handleProductResource", req, storeId, i, f.getAbsolutePath());
				}
			} catch (IOException e) {
				Log.e(TAG, "Product resource failed", e);
				call(sIp, "errorUpdate", req, 1);
			}
		});
		return req;
	}

	/** Registers (or, with delete, removes) a purchase on the server and marks it in the cached catalogue. */
	private static int purchase(String storeId, String callback, Object... kv) {
		int req = IDS.getAndIncrement();
		async(() -> {
			try {
				boolean bought = json(url(sIpServer, "delete".equals(kv[1]) ? "/products/purchase/delete" : "/products/purchase"),
						form(kv) + "&" + form("store_id", storeId, "token", sIpToken, "user", sIpUser)).getBoolean("bought");
				synchronized (Engine.class) {
					JSONArray c = cachedCatalogue();
					for (int i = 0; i < c.length(); i++)
						if (storeId.equals(c.getJSONObject(i).optString("mStore_ID")))
							c.getJSONObject(i).put("mBought", bought);
					java.nio.file.Files.write(catalogueFile().toPath(), c.toString().getBytes(StandardCharsets.UTF_8));
				}
				call(sIp, callback, req, storeId);
			} catch (IOException | org.json.JSONException e) {
				Log.e(TAG, "Purchase request failed", e);
				call(sIp, "errorUpdate", req, 1);
			}
		});
		return req;
	}

	static int ip_purchaseProduct(Object self, String storeId, String receipt, String linkedTransactionId) {
		return purchase(storeId, "handleProductPurchased", "kind", "store", "receipt", receipt, "transaction", linkedTransactionId);
	}

	static int ip_fakePurchaseProduct(Object self, String storeId, String transactionId) {
		return purchase(storeId, "handleProductPurchased", "kind", "bundle", "transaction", transactionId);
	}

	static int ip_deleteProductPurchase(Object self, String storeId) {
		return purchase(storeId, "handleProductPurchaseDeleted", "kind", "delete");
	}
}
