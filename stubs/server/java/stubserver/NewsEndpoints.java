/*
 * Serves every newsstand path from one handler: it checks the token against those issued by
 * StubServer (401 if unknown), narrows the fixed article list to the comma-separated lang values,
 * then picks a reply by exact path, with 404 for any other. Categories and magazines are counted
 * per index in a TreeMap, so they come out in index order. Articles and search both start from a
 * copy sorted newest first by comparing the date strings. With both lat and lon given, articles
 * re-sorts that list by great-circle distance in nautical miles, where the stable sort keeps newer
 * articles first on ties, and splices a distance field into each item. Search needs every
 * whitespace-separated word of q in the lowercased title, summary and text, and an empty q matches
 * nothing.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the stand-in for the app's web server: the newsstand. A small article set made in code
 * (languages, categories, magazines, positions), held in memory; lists filtered by language,
 * category or magazine, sorted by distance from a position ("nearby"), and a word search. Every
 * request carries an issued app token. Replies are {"items":[...]}.
 */
public class NewsEndpoints {

	static final String[][] LANGUAGES = { { "en", "English" }, { "it", "Italiano" }, { "de", "Deutsch" } };
	static final String[] CATEGORIES = { "Harbours", "Weather", "Fishing", "Regattas" };
	static final String[] MAGAZINES = { "Lake Log", "Sail Weekly", "Wasser und Wind" };

	static final class Article {
		final int id, category, magazine;
		final String lang, title, summary, text, date;
		final double lat, lon;

		Article(int id, String lang, int category, int magazine, String date, double lat, double lon, String title, String summary, String text) {
			this.id = id;
			this.lang = lang;
			this.category = category;
			this.magazine = magazine;
			this.date = date;
			this.lat = lat;
			this.lon = lon;
			this.title = title;
			this.summary = summary;
			this.text = text;
		}

		String json(double distance) {
			String s = StubServer.json("id", id, "lang", lang, "title", title, "summary", summary, "text", text, "date", date,
					"category_id", category, "category", CATEGORIES[category], "magazine_id", magazine, "magazine", MAGAZINES[magazine],
					"lat", lat, "lon", lon);
			return distance < 0 ? s : s.substring(0, s.length() - 1) + ",\"distance\":" + String.format(Locale.US, "%.2f", distance) + "}";
		}
	}

	static final List<Article> ARTICLES = Arrays.asList(
			new Article(1, "en", 0, 0, "2024-05-02", 45.6270, 10.6130, "New pontoons at the Garda marina",
					"Forty more berths for the summer.", "The marina on the west shore of Lake Garda opened forty new berths on floating pontoons, with water and power at every post."),
			new Article(2, "en", 1, 0, "2024-05-10", 45.8100, 9.0850, "Afternoon breva on Lake Como",
					"When the southern breeze sets in.", "On clear days the breva rises from the south after noon and dies at sunset; plan the crossing home before it builds."),
			new Article(3, "en", 2, 1, "2024-04-21", 45.9200, 8.5500, "Perch season opens on Lake Maggiore",
					"Rules and the best spots.", "Perch may be taken from the first of May; the shallows off the islands hold the best shoals in the morning."),
			new Article(4, "en", 3, 1, "2024-06-01", 46.4500, 6.5500, "Long-distance race on Lake Geneva",
					"Four hundred boats at the start.", "The classic round-the-lake race starts off Geneva and rounds the mark at the eastern end before the long beat home."),
			new Article(5, "en", 1, 1, "2024-06-12", 44.4050, 8.9300, "Summer storms on the Ligurian coast",
					"Reading the sky before leaving port.", "Towering clouds over the mountains in the early afternoon warn of squalls that reach the coast within hours."),
			new Article(6, "it", 0, 0, "2024-05-05", 45.4380, 10.6800, "Nuovo porto a Sirmione",
					"Apre la darsena comunale.", "La darsena comunale di Sirmione apre con sessanta posti barca e un distributore di carburante."),
			new Article(7, "it", 2, 0, "2024-04-28", 45.9860, 9.2610, "Pesca al lavarello sul Lario",
					"Le regole della stagione.", "Sul lago di Como la pesca al lavarello riapre in primavera: reti solo per i professionisti, canna per tutti."),
			new Article(8, "it", 3, 1, "2024-06-20", 45.8700, 10.8700, "Regata delle vele d'epoca a Riva",
					"Trenta scafi storici in acqua.", "Le barche d'epoca si sfidano davanti a Riva del Garda con il vento da sud del pomeriggio."),
			new Article(9, "it", 1, 0, "2024-07-02", 45.7000, 10.7200, "Il pelèr e l'ora sul Garda",
					"I due venti del lago.", "Il pelèr soffia da nord al mattino, l'ora da sud nel pomeriggio: chi conosce il ritmo naviga tutto il giorno."),
			new Article(10, "de", 0, 2, "2024-05-15", 47.6600, 9.1750, "Neue Liegeplätze am Bodensee",
					"Der Hafen in Konstanz wächst.", "Im Hafen von Konstanz entstehen achtzig neue Liegeplätze für Gastlieger mit Strom und Wasser."),
			new Article(11, "de", 3, 2, "2024-06-08", 47.5500, 9.6800, "Rund um den Bodensee",
					"Die Langstrecke startet in Lindau.", "Die Langstreckenregatta führt von Lindau rund um den See und zurück, meist in einer Nacht."),
			new Article(12, "de", 2, 2, "2024-04-30", 47.2000, 8.8500, "Felchenfang auf dem Zürichsee",
					"Was Angler wissen müssen.", "Felchen stehen im Frühjahr tief; mit der Hegene fängt man sie über zwanzig Meter Tiefe."));

	public static void register(HttpServer server, File dataDir) {
		server.createContext("/newsstand/", NewsEndpoints::handle);
	}

	private static void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = StubServer.params(ex);
		if (!StubServer.isValidToken(p.get("token"))) {
			StubServer.send(ex, 401, StubServer.json("error", "invalid token"));
			return;
		}
		List<String> langs = p.containsKey("lang") && !p.get("lang").isEmpty() ? Arrays.asList(p.get("lang").split(",")) : null;
		List<Article> in = new ArrayList<>();
		for (Article a : ARTICLES)
			if (langs == null || langs.contains(a.lang))
				in.add(a);
		List<String> items = new ArrayList<>();
		switch (ex.getRequestURI().getPath()) {
		case "/newsstand/languages":
			for (String[] l : LANGUAGES)
				items.add(StubServer.json("id", l[0], "name", l[1]));
			break;
		case "/newsstand/categories":
			group(in, CATEGORIES, true, items);
			break;
		case "/newsstand/magazines":
			group(in, MAGAZINES, false, items);
			break;
		case "/newsstand/articles":
			articles(in, p, items);
			break;
		case "/newsstand/search":
			String[] words = p.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
			for (Article a : byDate(in)) {
				String all = (a.title + " " + a.summary + " " + a.text).toLowerCase(Locale.ROOT);
				boolean match = !words[0].isEmpty();
				for (String w : words)
					match &= all.contains(w);
				if (match)
					items.add(a.json(-1));
			}
			break;
		default:
			StubServer.send(ex, 404, StubServer.json("error", "unknown path"));
			return;
		}
		StubServer.send(ex, 200, "{\"items\":[" + String.join(",", items) + "]}");
	}

	/** The categories or magazines that hold articles, with their article count. */
	private static void group(List<Article> in, String[] names, boolean byCategory, List<String> items) {
		Map<Integer, Integer> counts = new TreeMap<>();
		for (Article a : in)
			counts.merge(byCategory ? a.category : a.magazine, 1, Integer::sum);
		for (Map.Entry<Integer, Integer> e : counts.entrySet())
			items.add(StubServer.json("id", e.getKey(), "name", names[e.getKey()], "count", e.getValue()));
	}

	/** Newest first, or nearest first when lat and lon are given; category and magazine filter. */
	private static void articles(List<Article> in, Map<String, String> p, List<String> items) {
		List<Article> out = new ArrayList<>();
		for (Article a : byDate(in))
			if ((!p.containsKey("category") || p.get("category").equals(String.valueOf(a.category)))
					&& (!p.containsKey("magazine") || p.get("magazine").equals(String.valueOf(a.magazine))))
				out.add(a);
		if (p.containsKey("lat") && p.containsKey("lon")) {
			double lat = Double.parseDouble(p.get("lat")), lon = Double.parseDouble(p.get("lon"));
			out.sort(Comparator.comparingDouble(a -> distanceNm(lat, lon, a.lat, a.lon)));
			for (Article a : out)
				items.add(a.json(distanceNm(lat, lon, a.lat, a.lon)));
		} else {
			for (Article a : out)
				items.add(a.json(-1));
		}
	}

	private static List<Article> byDate(List<Article> in) {
		List<Article> out = new ArrayList<>(in);
		out.sort(Comparator.comparing((Article a) -> a.date).reversed());
		return out;
	}

	/** Great-circle distance in nautical miles. */
	static double distanceNm(double lat1, double lon1, double lat2, double lon2) {
		double f1 = Math.toRadians(lat1), f2 = Math.toRadians(lat2), df = f2 - f1, dl = Math.toRadians(lon2 - lon1);
		double h = Math.sin(df / 2) * Math.sin(df / 2) + Math.cos(f1) * Math.cos(f2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * Math.asin(Math.sqrt(h)) * 3440.065;
	}
}
