package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Part of the stand-in for the app's web server: user accounts (register, login, nickname update,
 * email confirmation), held in memory. Every request but the confirmation carries an issued app token.
 */
public class AccountEndpoints {

	/** Life of a user token. */
	static final long USER_TOKEN_LIFE_MS = 30L * 24 * 60 * 60 * 1000;

	static final class Account {
		int id;
		String username, password, nickname = "", userToken, confirmCode;
		long expiresAt;
		boolean emailConfirmed;

		String json() {
			return StubServer.json("id", id, "username", username, "nickname", nickname, "email_confirmed", emailConfirmed,
					"user_token", userToken, "token_expires_at", expiresAt);
		}
	}

	private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();
	private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

	static void register(HttpServer server) {
		ACCOUNTS.clear();
		server.createContext("/account/", AccountEndpoints::handle);
	}

	/** True for the unexpired user token of an account. */
	public static boolean isValidUserToken(String userToken) {
		for (Account a : ACCOUNTS.values())
			if (a.userToken != null && a.userToken.equals(userToken) && a.expiresAt > System.currentTimeMillis())
				return true;
		return false;
	}

	/** The code of the confirmation link the server would mail to a registered user (null: no such user). */
	public static String getConfirmationCode(String username) {
		Account a = ACCOUNTS.get(username);
		return a == null ? null : a.confirmCode;
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = StubServer.params(ex);
		if (path.equals("/account/confirm")) {
			for (Account a : ACCOUNTS.values())
				if (a.confirmCode.equals(p.get("code"))) {
					a.emailConfirmed = true;
					StubServer.send(ex, 200, StubServer.json("confirmed", a.username));
					return;
				}
			StubServer.send(ex, 404, StubServer.json("error", "unknown code"));
			return;
		}
		if (!"POST".equals(ex.getRequestMethod())) {
			StubServer.send(ex, 405, StubServer.json("error", "POST only"));
			return;
		}
		if (!StubServer.isValidToken(p.get("token"))) {
			StubServer.send(ex, 401, StubServer.json("error", "invalid token"));
			return;
		}
		String username = p.get("username"), password = p.get("password");
		Account a;
		switch (path) {
		case "/account/register":
			if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
				StubServer.send(ex, 400, StubServer.json("error", "username and password required"));
				return;
			}
			a = new Account();
			a.username = username;
			a.password = password;
			a.confirmCode = StubServer.newToken();
			if (ACCOUNTS.putIfAbsent(username, a) != null) {
				StubServer.send(ex, 409, StubServer.json("error", "username taken"));
				return;
			}
			a.id = NEXT_ID.getAndIncrement();
			issueUserToken(a);
			StubServer.send(ex, 201, a.json());
			return;
		case "/account/login":
			a = username == null ? null : ACCOUNTS.get(username);
			if (a == null)
				StubServer.send(ex, 404, StubServer.json("error", "unknown user"));
			else if (!a.password.equals(password))
				StubServer.send(ex, 403, StubServer.json("error", "wrong password"));
			else {
				issueUserToken(a);
				StubServer.send(ex, 200, a.json());
			}
			return;
		case "/account/update":
			for (Account u : ACCOUNTS.values())
				if (String.valueOf(u.id).equals(p.get("id")) && isValidUserToken(p.get("user_token")) && u.userToken.equals(p.get("user_token"))) {
					u.nickname = p.getOrDefault("nickname", "");
					StubServer.send(ex, 200, u.json());
					return;
				}
			StubServer.send(ex, 403, StubServer.json("error", "not logged in"));
			return;
		default:
			StubServer.send(ex, 404, StubServer.json("error", "no such endpoint"));
		}
	}

	private static void issueUserToken(Account a) {
		a.userToken = StubServer.newToken();
		a.expiresAt = System.currentTimeMillis() + USER_TOKEN_LIFE_MS;
	}
}
