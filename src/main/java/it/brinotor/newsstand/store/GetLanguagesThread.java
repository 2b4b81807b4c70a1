/*
 * Downloads the language list on its own thread and turns each item into a LanguageSetting with
 * active set to false. Every result reaches the listener as a runnable posted to the given
 * handler, so the listener runs on that handler's thread and never on this one. On success the raw
 * reply is passed before the parsed list, both in one runnable. An HTTP status other than 200 goes
 * to onHttpError, and any other failure goes to onException.
 */
package it.brinotor.newsstand.store;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import it.brinotor.newsstand.store.StoreService.LanguageSetting;

import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the newsstand languages from the web server with the given token. The listener is told
 * through the handler: the reply, then the languages (none ticked, named in the user's language),
 * or the error.
 */
public class GetLanguagesThread extends Thread {

	private static final String TAG = GetLanguagesThread.class.getSimpleName();

	public interface GetLanguagesListener {
		void onCompleted(String json);

		void onCompleted(Vector<LanguageSetting> languages);

		void onHttpError(int errorCode, String message);

		void onException(Exception exception);
	}

	private final Context mContext;
	private final Handler mHandler;
	private final String mToken;
	private final GetLanguagesListener mListener;

	public GetLanguagesThread(Context context, Handler handler, String token, GetLanguagesListener listener) {
		super(TAG);
		mContext = context;
		mHandler = handler;
		mToken = token;
		mListener = listener;
	}

	@Override
	public void run() {
		try {
			// A null token makes StoreService.get use the app token.
			final String json = StoreService.get("languages", mToken);
			JSONArray a = new JSONObject(json).getJSONArray("items");
			Locale userLocale = mContext.getResources().getConfiguration().locale;
			final Vector<LanguageSetting> langs = new Vector<LanguageSetting>();
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				// The name comes from the id read as a locale and shown in the user's language; an
				// empty display name falls back to the server's name.
				String name = new Locale(o.getString("id")).getDisplayLanguage(userLocale);
				langs.add(new LanguageSetting(o.getString("id"), name.length() > 0 ? name : o.getString("name"), false));
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.onCompleted(json);
					mListener.onCompleted(langs);
				}
			});
		} catch (final StoreService.HttpException e) {
			Log.e(TAG, e.getMessage());
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.onHttpError(e.code, e.getMessage());
				}
			});
		} catch (final Exception e) {
			Log.e(TAG, "languages not fetched", e);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.onException(e);
				}
			});
		}
	}
}
