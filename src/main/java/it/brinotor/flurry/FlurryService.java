package it.brinotor.flurry;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import it.brinotor.target.TargetCostants;

/**
 * Keeps one analytics session open while the app runs: started by the splash screen, stopped when
 * the user exits the map. Does nothing unless TargetCostants.FLURRY_ENABLED.
 */
public class FlurryService extends Service {

	public static void startServiceIfEnabled(Context context) {
		if (TargetCostants.FLURRY_ENABLED)
			context.startService(new Intent(context, FlurryService.class));
	}

	public static void stopServiceIfEnabled(Context context) {
		if (TargetCostants.FLURRY_ENABLED)
			context.stopService(new Intent(context, FlurryService.class));
	}

	/** Logs the exception and, with analytics on, reports it as an error event. */
	public static void logException(String tag, Exception e) {
		Log.e(tag, "Exception", e);
		if (TargetCostants.FLURRY_ENABLED)
			FlurryAgent.onError(tag, String.valueOf(e.getMessage()), e);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		FlurryAgent.onStartSession(this);
	}

	@Override
	public void onDestroy() {
		FlurryAgent.onEndSession(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
