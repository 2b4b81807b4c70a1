package it.brinotor.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import it.brinotor.applicationtoken.GetToken;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.resources.R;
import it.brinotor.target.TargetCostants;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The user account's requests to the web server (login, registration, nickname update), run in
 * order on a requests thread that also logs the stored user in again once the user token has expired.
 * The listener gets each result on that thread: 0 logged in, 1 logged in without a nickname, -1 server
 * unreachable, otherwise the server's HTTP status (403: wrong password).
 */
public class AccountRequests {

	public interface LoginResultListenerInterface {
		void getLoginResult(int loginResult);
	}

	private static final String TAG = AccountRequests.class.getSimpleName();
	private static final int LOGGED_IN = 0;
	private static final int NO_NICKNAME = 1;
	private static final int UNREACHABLE = -1;
	private static final int TIMEOUT_MS = 7000;
	private static final long CHECK_INTERVAL_MS = 60 * 1000;

	private final Context mContext;
	private final String mCaller;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final LinkedBlockingQueue<Runnable> mQueue = new LinkedBlockingQueue<Runnable>();
	private Thread mThread = null;
	private volatile LoginResultListenerInterface mListener = null;
	private Dialog mAccountDialog = null;
	private Dialog mUpdateDialog = null;
	private int mWidth, mHeight;

	/** caller names the user in the log and the thread name. */
	public AccountRequests(Context context, String caller) {
		mContext = context;
		mCaller = caller;
	}

	public void setResultListener(LoginResultListenerInterface listener) {
		mListener = listener;
	}

	/** True when a user is logged in (holds a user token). */
	public static boolean isUserRegistered() {
		String userToken = AccountConstants.getUserToken();
		return userToken != null && !userToken.isEmpty();
	}

	/** The thread starts once the caller's step is over (a screen's resume reads the saved login after calling this). */
	public synchronized void startRequestsThread() {
		if (mThread != null)
			return;
		final Thread thread = mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				runRequests();
			}
		}, TAG + "-" + mCaller);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (AccountRequests.this) {
					if (mThread == thread)
						thread.start();
				}
			}
		});
	}

	public synchronized void stopRequestsThread() {
		if (mThread != null)
			mThread.interrupt();
		mThread = null;
	}

	private void runRequests() {
		try {
			while (!Thread.currentThread().isInterrupted()) {
				if (AccountConstants.getUsername() != null && AccountConstants.getPassword() != null && GetToken.GETTOKENINSTANCE.getToken() != null
						&& AccountConstants.getTokenExpiresAt() <= System.currentTimeMillis()) {
					// A stored password the server refuses is dropped, so it is not tried again.
					if (request("/account/login", AccountConstants.getPassword(), "username", AccountConstants.getUsername(), "password",
							AccountConstants.getPassword()) == HttpURLConnection.HTTP_FORBIDDEN)
						AccountConstants.setPassword(null);
				}
				Runnable request = mQueue.poll(CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS);
				if (request != null)
					request.run();
			}
		} catch (InterruptedException e) {
			Log.d(TAG, mCaller + ": requests thread stopped");
		}
	}

	/** Queues a request for the requests thread, once the app has a token. */
	private void send(final Runnable request) {
		if (GetToken.GETTOKENINSTANCE.getToken() != null) {
			mQueue.add(request);
			return;
		}
		GetToken.GETTOKENINSTANCE.refreshToken(new GetTokenInterface() {
			@Override
			public void onGetTokenSucceed() {
				mQueue.add(request);
			}

			@Override
			public void onGetTokenError() {
				finish(UNREACHABLE);
			}
		});
	}

	/** Posts an account request; a user in the reply becomes the logged-in user. Returns the result. */
	private int request(String path, String password, String... fields) {
		int result = UNREACHABLE;
		try {
			String[] reply = new String[1];
			int code = post(path, reply, fields);
			result = code / 100 == 2 ? accept(new JSONObject(reply[0]), password) : code;
		} catch (Exception e) {
			Log.e(TAG, mCaller + ": " + path + " failed: " + e);
		}
		finish(result);
		return result;
	}

	private static int accept(JSONObject user, String password) throws Exception {
		AccountConstants.setId(user.getInt("id"));
		AccountConstants.setUsername(user.getString("username"));
		AccountConstants.setPassword(password);
		AccountConstants.setNickname(user.getString("nickname"));
		AccountConstants.setEmailConfirmed(user.getBoolean("email_confirmed"));
		AccountConstants.setUserToken(user.getString("user_token"));
		AccountConstants.setTokenExpiresAt(user.getLong("token_expires_at"));
		return AccountConstants.getNickname().isEmpty() ? NO_NICKNAME : LOGGED_IN;
	}

	/** Posts the app token and the form fields to BASE_URL + path; the reply's body goes in reply[0]. */
	private static int post(String path, String[] reply, String... fields) throws IOException {
		StringBuilder form = new StringBuilder("token=").append(encode(GetToken.GETTOKENINSTANCE.getToken()));
		for (int i = 0; i < fields.length; i += 2)
			form.append('&').append(fields[i]).append('=').append(encode(fields[i + 1]));
		HttpURLConnection connection = (HttpURLConnection) new URL(TargetCostants.BASE_URL + path).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.toString().getBytes("UTF-8"));
			}
			int code = connection.getResponseCode();
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			reply[0] = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
			return code;
		} finally {
			connection.disconnect();
		}
	}

	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}

	/** Closes the account dialog on a login, shows why otherwise, and tells the listener. */
	private void finish(final int result) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mAccountDialog == null || !mAccountDialog.isShowing())
					return;
				if (result == LOGGED_IN || result == NO_NICKNAME)
					mAccountDialog.dismiss();
				else
					((TextView) mAccountDialog.findViewById(R.id.accountStatus)).setText(result == HttpURLConnection.HTTP_FORBIDDEN
							? R.string.account_wrong_password_message : result == HttpURLConnection.HTTP_NOT_FOUND ? R.string.account_unknown_user
							: result == HttpURLConnection.HTTP_CONFLICT ? R.string.account_username_taken : R.string.account_error);
			}
		});
		LoginResultListenerInterface listener = mListener;
		if (listener != null)
			listener.getLoginResult(result);
	}

	/** Shows the login / registration dialog with the given size. */
	public void showBrinotorAccountDialogWithSize(int width, int height) {
		mWidth = width;
		mHeight = height;
		final Dialog dialog = new Dialog(mContext);
		dialog.setTitle(R.string.account_title);
		dialog.setContentView(R.layout.account_dialog);
		final EditText username = (EditText) dialog.findViewById(R.id.accountUsername);
		final EditText password = (EditText) dialog.findViewById(R.id.accountPassword);
		View.OnClickListener onClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String path = v.getId() == R.id.accountRegister ? "/account/register" : "/account/login";
				final String user = username.getText().toString().trim();
				final String pass = password.getText().toString();
				((TextView) dialog.findViewById(R.id.accountStatus)).setText(R.string.account_wait);
				send(new Runnable() {
					@Override
					public void run() {
						request(path, pass, "username", user, "password", pass);
					}
				});
			}
		};
		dialog.findViewById(R.id.accountLogin).setOnClickListener(onClick);
		dialog.findViewById(R.id.accountRegister).setOnClickListener(onClick);
		dialog.show();
		dialog.getWindow().setLayout(width, height);
		mAccountDialog = dialog;
	}

	/** Asks the user of account id for a nickname and sends it to the server. */
	public void showUpdateDialog(final int id) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				final EditText nickname = new EditText(mContext);
				nickname.setHint(R.string.account_nickname_hint);
				mUpdateDialog = new AlertDialog.Builder(mContext).setTitle(R.string.account_nickname_title).setView(nickname)
						.setPositiveButton(R.string.account_save, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								final String name = nickname.getText().toString().trim();
								send(new Runnable() {
									@Override
									public void run() {
										request("/account/update", AccountConstants.getPassword(), "user_token", AccountConstants.getUserToken(),
												"id", String.valueOf(id), "nickname", name);
									}
								});
							}
						}).setNegativeButton(R.string.account_cancel, null).show();
			}
		});
	}

	public void showWrongPasswordDialog() {
		new AlertDialog.Builder(mContext).setTitle(R.string.account_wrong_password_title).setMessage(R.string.account_wrong_password_message)
				.setPositiveButton(R.string.account_close, null).show();
	}

	/** Fits a shown account dialog to the screen again, e.g. after a rotation. */
	public void updateDialogIfNecessary() {
		if (mAccountDialog == null || !mAccountDialog.isShowing())
			return;
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		mAccountDialog.getWindow().setLayout(Math.min(mWidth, metrics.widthPixels), Math.min(mHeight, metrics.heightPixels));
	}

	/** Stops the thread, drops pending requests and the listener, and closes the dialogs. */
	public void destroy() {
		stopRequestsThread();
		mQueue.clear();
		mListener = null;
		mHandler.removeCallbacksAndMessages(null);
		if (mAccountDialog != null)
			mAccountDialog.dismiss();
		if (mUpdateDialog != null)
			mUpdateDialog.dismiss();
		mAccountDialog = null;
		mUpdateDialog = null;
	}
}
