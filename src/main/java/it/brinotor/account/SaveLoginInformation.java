/*
 * Reads the file once, in the constructor, and gives typed access to its string values. Setters
 * change only memory until saveInfo rewrites the file. mRead is static, so it reflects any
 * instance's successful read or write. Read and write failures are logged, not thrown.
 */
package it.brinotor.account;

import android.util.Log;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.ApplicationCommonPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The login information kept between runs in the app's private data file .LoginData. A new instance
 * holds what the file holds; saveInfo writes it back.
 */
public class SaveLoginInformation {

	private static final String TAG = SaveLoginInformation.class.getSimpleName();
	/** Whether the file has been read or written in this process. */
	private static boolean mRead = false;

	private final Properties mInfo = new Properties();

	public SaveLoginInformation() {
		// With no file the instance starts empty: getters return null, 0 or false, and mRead is
		// left unchanged.
		if (!exists())
			return;
		try (InputStream in = new FileInputStream(file())) {
			mInfo.load(in);
			mRead = true;
		} catch (IOException e) {
			Log.e(TAG, "Cannot read login information", e);
		}
	}

	private static File file() {
		return new File(ApplicationCommonPaths.APPLICATION_PATH, ApplicationCommonCostants.LOGINUGC_DATA_FILE);
	}

	public static boolean exists() {
		return file().exists();
	}

	public static boolean hasBeenRead() {
		return mRead;
	}

	public void saveInfo() {
		// Opening the stream truncates the file, so it then holds only the current keys; a key
		// removed by a setter disappears from it.
		try (OutputStream out = new FileOutputStream(file())) {
			mInfo.store(out, null);
			mRead = true;
		} catch (IOException e) {
			Log.e(TAG, "Cannot save login information", e);
		}
	}

	private void set(String key, Object value) {
		// Null removes the key, since Properties rejects null values; any other value is stored as
		// its toString form, e.g. the long 42 becomes "42".
		if (value == null)
			mInfo.remove(key);
		else
			mInfo.setProperty(key, value.toString());
	}

	public String getUsername() {
		return mInfo.getProperty("username");
	}

	public void setUsername(String username) {
		set("username", username);
	}

	public String getPassword() {
		return mInfo.getProperty("password");
	}

	public void setPassword(String password) {
		set("password", password);
	}

	public String getNickname() {
		return mInfo.getProperty("nickname");
	}

	public void setNickname(String nickname) {
		set("nickname", nickname);
	}

	public String getUserToken() {
		return mInfo.getProperty("userToken");
	}

	public void setUserToken(String userToken) {
		set("userToken", userToken);
	}

	/**
	 * A missing key reads as 0; text that is not a number makes parseLong throw
	 * NumberFormatException.
	 */
	public long getTokenExpiresAt() {
		return Long.parseLong(mInfo.getProperty("tokenExpiresAt", "0"));
	}

	public void setTokenExpiresAt(long tokenExpiresAt) {
		set("tokenExpiresAt", tokenExpiresAt);
	}

	public int getUserId() {
		return Integer.parseInt(mInfo.getProperty("userId", "0"));
	}

	public void setUserId(int userId) {
		set("userId", userId);
	}

	public boolean getEmailConfirmed() {
		// A missing key, or any text other than "true" (case ignored), gives false.
		return Boolean.parseBoolean(mInfo.getProperty("emailConfirmed"));
	}

	public void setEmailConfirmed(boolean emailConfirmed) {
		set("emailConfirmed", emailConfirmed);
	}
}
