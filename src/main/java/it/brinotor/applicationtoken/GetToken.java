package it.brinotor.applicationtoken;

import android.util.Log;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.target.TargetCostants;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The application token the web server issues to this device; the app's requests carry it. It is
 * fetched from BASE_URL/token on a background thread and kept in memory.
 */
public class GetToken {

	private static final String TAG = GetToken.class.getSimpleName();
	private static final int TIMEOUT_MS = 7000;

	public static final GetToken GETTOKENINSTANCE = new GetToken();

	private volatile String mToken = null;

	/** The token last issued, or null until the server has issued one. */
	public String getToken() {
		return mToken;
	}

	public void refreshToken() {
		refreshToken(null);
	}

	/** Asks the server for a new token; a failed request keeps the old one. */
	public void refreshToken(final GetTokenInterface listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String token = null;
				try {
					String deviceId = ApplicationCommonCostants.getDeviceId();
					URL url = new URL(TargetCostants.BASE_URL + "/token?app=" + URLEncoder.encode(ApplicationCommonCostants.SERVERAPPNAME, "UTF-8")
							+ "&device_id=" + URLEncoder.encode(deviceId == null ? "" : deviceId, "UTF-8"));
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setConnectTimeout(TIMEOUT_MS);
					connection.setReadTimeout(TIMEOUT_MS);
					try {
						if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
							token = new JSONObject(new String(connection.getInputStream().readAllBytes(), "UTF-8")).getString("token");
						else
							Log.e(TAG, "Token refused: HTTP " + connection.getResponseCode());
					} finally {
						connection.disconnect();
					}
				} catch (Exception e) {
					Log.e(TAG, "Token request failed: " + e);
				}
				if (token != null)
					mToken = token;
				if (listener != null) {
					if (token != null)
						listener.onGetTokenSucceed();
					else
						listener.onGetTokenError();
				}
			}
		}, TAG).start();
	}
}
