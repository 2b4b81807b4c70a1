package it.brinotor.account;

/**
 * The account of the logged-in user, held for the whole process. SaveLoginInformation keeps it
 * between runs; AccountRequests fills it from the server's replies.
 */
public class AccountConstants {

	private static String mUsername = null;
	private static String mPassword = null;
	private static String mNickname = null;
	private static String mUserToken = null;
	/** When the user token expires, in ms since the epoch. */
	private static long mTokenExpiresAt = 0;
	private static int mId = 0;
	private static boolean mEmailConfirmed = false;

	public static String getUsername() {
		return mUsername;
	}

	public static void setUsername(String username) {
		mUsername = username;
	}

	public static String getPassword() {
		return mPassword;
	}

	public static void setPassword(String password) {
		mPassword = password;
	}

	public static String getNickname() {
		return mNickname;
	}

	public static void setNickname(String nickname) {
		mNickname = nickname;
	}

	public static String getUserToken() {
		return mUserToken;
	}

	public static void setUserToken(String userToken) {
		mUserToken = userToken;
	}

	public static long getTokenExpiresAt() {
		return mTokenExpiresAt;
	}

	public static void setTokenExpiresAt(long tokenExpiresAt) {
		mTokenExpiresAt = tokenExpiresAt;
	}

	public static int getId() {
		return mId;
	}

	public static void setId(int id) {
		mId = id;
	}

	public static boolean getEmailConfirmed() {
		return mEmailConfirmed;
	}

	public static void setEmailConfirmed(boolean emailConfirmed) {
		mEmailConfirmed = emailConfirmed;
	}
}
