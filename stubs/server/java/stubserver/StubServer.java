package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's web server (the TargetCostants.BASE_URL host), which can't be had: a small
 * HTTP server on localhost doing the work of each endpoint the app calls, with its data in memory and
 * in a data dir. Run it with main (optional args: port, data dir) or from tests with start/stop.
 */
public class StubServer {

	public static final int DEFAULT_PORT = 8765;

	private static HttpServer sServer;
	/** Issued application tokens, with the device each was issued to. */
	private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
	private static final List<Map<String, String>> CRASH_LOGS = Collections.synchronizedList(new ArrayList<>());
	private static final SecureRandom RANDOM = new SecureRandom();
	private static File sCrashDir;

	public static void main(String[] args) throws IOException {
		String url = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT, args.length > 1 ? new File(args[1]) : null);
		System.out.println("Server replacement listening at " + url);
	}

	/** Starts the server on localhost (port 0: any free port); dataDir null: a new temp dir. Returns its base URL. */
	public static synchronized String start(int port, File dataDir) throws IOException {
		stop();
		if (dataDir == null)
			dataDir = Files.createTempDirectory("stubserver").toFile();
		TOKENS.clear();
		CRASH_LOGS.clear();
		sCrashDir = new File(dataDir, "crash_logs");
		sCrashDir.mkdirs();
		File[] stored = sCrashDir.listFiles();
		if (stored != null) {
			Arrays.sort(stored);
			for (File f : stored)
				CRASH_LOGS.add(load(f));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/token", StubServer::token);
		server.createContext("/crash_log", StubServer::crashLog);
		AccountEndpoints.register(server);
		EngineEndpoints.register(server, dataDir);
		UpdateEndpoints.register(server, dataDir);
		UgcEndpoints.register(server, dataDir);
		UdsEndpoints.register(server, dataDir);
		NewsEndpoints.register(server, dataDir);
		server.start();
		sServer = server;
		return getBaseUrl();
	}

	public static String start() throws IOException {
		return start(0, null);
	}

	public static synchronized void stop() {
		if (sServer != null)
			sServer.stop(0);
		sServer = null;
	}

	public static synchronized String getBaseUrl() {
		return "http://localhost:" + sServer.getAddress().getPort();
	}

	/** True for a token this server has issued. */
	public static boolean isValidToken(String token) {
		return token != null && TOKENS.containsKey(token);
	}

	/** The crash reports received, each as its form fields. */
	public static List<Map<String, String>> getCrashLogs() {
		synchronized (CRASH_LOGS) {
			return new ArrayList<>(CRASH_LOGS);
		}
	}

	/** GET /token?app=&device_id= : issues a new token. */
	private static void token(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex);
		String token = newToken();
		TOKENS.put(token, p.getOrDefault("device_id", ""));
		send(ex, 200, json("token", token));
	}

	/** POST /crash_log with the report's form fields: stores it. */
	private static void crashLog(HttpExchange ex) throws IOException {
		if (!"POST".equals(ex.getRequestMethod())) {
			send(ex, 405, json("error", "POST only"));
			return;
		}
		Map<String, String> p = params(ex);
		Properties props = new Properties();
		props.putAll(p);
		synchronized (CRASH_LOGS) {
			try (OutputStream out = new FileOutputStream(new File(sCrashDir, String.format("crash_%06d.properties", CRASH_LOGS.size())))) {
				props.store(out, null);
			}
			CRASH_LOGS.add(p);
		}
		send(ex, 200, json("stored", CRASH_LOGS.size()));
	}

	private static Map<String, String> load(File f) throws IOException {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			props.load(in);
		}
		Map<String, String> m = new HashMap<>();
		for (String k : props.stringPropertyNames())
			m.put(k, props.getProperty(k));
		return m;
	}

	/** A new random token (32 hex digits). */
	public static String newToken() {
		byte[] b = new byte[16];
		RANDOM.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x));
		return s.toString();
	}

	/** The query's and the url-encoded form body's parameters. */
	public static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		parse(ex.getRequestURI().getRawQuery(), null, p);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String charset = type != null && type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8).trim() : null;
		parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), charset, p);
		return p;
	}

	private static void parse(String s, String charset, Map<String, String> p) throws IOException {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			p.put(decode(i < 0 ? pair : pair.substring(0, i), charset), i < 0 ? "" : decode(pair.substring(i + 1), charset));
		}
	}

	/** Decodes in the given charset; with none (as the app's httpclient forms send), UTF-8 if valid, else ISO-8859-1. */
	private static String decode(String s, String charset) throws IOException {
		byte[] b = URLDecoder.decode(s, StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.ISO_8859_1);
		if (charset != null)
			return new String(b, charset);
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
		} catch (CharacterCodingException e) {
			return new String(b, StandardCharsets.ISO_8859_1);
		}
	}

	/** A JSON object of the given name/value pairs (values: strings, numbers, booleans). */
	public static String json(Object... kv) {
		StringBuilder s = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			s.append(i == 0 ? "" : ",").append(quote(kv[i]));
			s.append(':').append(kv[i + 1] instanceof String ? quote(kv[i + 1]) : String.valueOf(kv[i + 1]));
		}
		return s.append('}').toString();
	}

	static String quote(Object o) {
		StringBuilder s = new StringBuilder("\"");
		for (char c : o.toString().toCharArray())
			s.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return s.append('"').toString();
	}

	/** Sends a JSON reply. */
	public static void send(HttpExchange ex, int code, String json) throws IOException {
		send(ex, code, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
	}

	public static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
