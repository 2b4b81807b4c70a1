/*
 * Checks once for an app update. checkForUpdate starts at most one background check at a time. The
 * check sends the package name, versionName, versionCode and token to BASE_URL/app_update and
 * reads a JSON reply. When "update" is true, it posts the offer dialog to the UI thread. Any 200
 * reply with valid JSON counts as answered and stops further checks; other outcomes leave later
 * calls free to retry.
 */
package it.brinotor.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import it.brinotor.applicationtoken.GetToken;
import it.brinotor.resources.R;
import it.brinotor.target.TargetCostants;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The app update check: asks the server (BASE_URL/app_update) whether a version newer than the
 * installed versionName/versionCode exists and offers it in a dialog whose Download button opens
 * the address the server gives. Once the server has answered, the check is not repeated.
 */
public class UpdateManager {

	private static final String TAG = UpdateManager.class.getSimpleName();
	private static final int TIMEOUT_MS = 7000;

	private final Activity mActivity;
	/**
	 * Both are read and written only under this instance's lock.
	 */
	private boolean mChecking, mAnswered;

	public UpdateManager(Activity activity) {
		mActivity = activity;
	}

	/** Starts the check on a thread, unless one runs, the server has answered or there is no token yet. */
	public synchronized void checkForUpdate() {
		// The token is read on the caller's thread and handed to the worker.
		final String token = GetToken.GETTOKENINSTANCE.getToken();
		if (mChecking || mAnswered || token == null)
			return;
		mChecking = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean answered = check(token);
				// Reset under the lock so a call racing with the end of a check sees both fields
				// together; "|=" keeps an earlier answer.
				synchronized (UpdateManager.this) {
					mChecking = false;
					mAnswered |= answered;
				}
			}
		}, TAG).start();
	}

	/** True when the server answered. */
	private boolean check(String token) {
		try {
			PackageInfo info = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
			// A null versionName is sent as "null" through String.valueOf; every text parameter is
			// URL-encoded.
			HttpURLConnection c = (HttpURLConnection) new URL(TargetCostants.BASE_URL + "/app_update?app=" + URLEncoder.encode(info.packageName, "UTF-8")
					+ "&version=" + URLEncoder.encode(String.valueOf(info.versionName), "UTF-8") + "&code=" + info.versionCode
					+ "&token=" + URLEncoder.encode(token, "UTF-8")).openConnection();
			c.setConnectTimeout(TIMEOUT_MS);
			c.setReadTimeout(TIMEOUT_MS);
			try {
				// A non-200 status counts as unanswered, so a later call checks again.
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.e(TAG, "App update check refused: HTTP " + c.getResponseCode());
					return false;
				}
				final JSONObject reply = new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
				// optString is used for the log line so a missing version does not throw here.
				Log.i(TAG, "Installed " + info.versionName + " (" + info.versionCode + "), latest " + reply.optString("version"));
				// getBoolean and getString throw JSONException on a missing or mistyped field,
				// which the catch turns into an unanswered check.
				if (reply.getBoolean("update")) {
					final String version = reply.getString("version"), url = reply.getString("url");
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							offer(version, url);
						}
					});
				}
				// Counts as answered whether or not an update was offered.
				return true;
			} finally {
				c.disconnect();
			}
		} catch (IOException | JSONException | PackageManager.NameNotFoundException e) {
			Log.e(TAG, "App update check failed: " + e);
			return false;
		}
	}

	private void offer(String version, final String url) {
		// A finishing activity gets no dialog, yet the check already counts as answered, so the
		// update is not offered again by this manager.
		if (mActivity.isFinishing())
			return;
		new AlertDialog.Builder(mActivity).setTitle(R.string.app_update_title)
				.setMessage(mActivity.getString(R.string.app_update_message, version))
				.setPositiveButton(R.string.app_update_download, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Opens the server's address in whatever app handles it; with none,
							// the failure is only logged.
							mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (ActivityNotFoundException e) {
							Log.e(TAG, "Nothing opens " + url);
						}
					}
				})
				.setNegativeButton(R.string.app_update_later, null).show();
	}
}
