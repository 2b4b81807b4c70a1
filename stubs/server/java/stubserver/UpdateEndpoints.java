package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Part of the stand-in for the app's web server: the app update check. It holds the latest app
 * version (name, code, download address; none at the start), read from app_update.properties
 * (version, code, url) in the data dir when there or set by a test, and tells a client whether it
 * is newer than the client's version.
 */
public class UpdateEndpoints {

	private static String sVersion, sUrl;
	private static int sCode;

	public static void register(HttpServer server, File dataDir) {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(dataDir, "app_update.properties"))) {
			p.load(in);
		} catch (IOException e) {
			// no published version
		}
		setLatestVersion(p.getProperty("version", ""), Integer.parseInt(p.getProperty("code", "0")), p.getProperty("url"));
		server.createContext("/app_update", UpdateEndpoints::appUpdate);
	}

	/** Publishes the latest version; url null: the app's store page. */
	public static synchronized void setLatestVersion(String version, int code, String url) {
		sVersion = version;
		sCode = code;
		sUrl = url;
	}

	/**
	 * GET /app_update?app=&version=&code=&token= : {"update", "version", "code", "url"}; update is true
	 * when the latest code is higher than the client's (without a code: the dotted version name).
	 */
	private static synchronized void appUpdate(HttpExchange ex) throws IOException {
		Map<String, String> p = StubServer.params(ex);
		if (!StubServer.isValidToken(p.get("token"))) {
			StubServer.send(ex, 401, StubServer.json("error", "invalid token"));
			return;
		}
		String code = p.getOrDefault("code", "");
		boolean newer = code.isEmpty() ? compare(sVersion, p.getOrDefault("version", "")) > 0 : sCode > Integer.parseInt(code);
		StubServer.send(ex, 200, StubServer.json("update", newer, "version", sVersion, "code", sCode,
				"url", sUrl != null ? sUrl : "market://details?id=" + p.getOrDefault("app", "")));
	}

	/** Compares dotted version names number by number ("1.10" > "1.9"); a missing number counts 0. */
	static int compare(String a, String b) {
		String[] x = a.split("\\D+"), y = b.split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long u = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0, v = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
			if (u != v)
				return Long.compare(u, v);
		}
		return 0;
	}
}
