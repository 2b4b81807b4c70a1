package it.brinotor.appinit;

import android.util.Log;

import it.brinotor.BrinotorApplication;
import it.brinotor.SplashActivity;
import it.brinotor.common.BasemapUtils;
import it.brinotor.common.Utils;
import it.brinotor.utils.CallbackAsyncTask;

import java.io.IOException;

/**
 * The splash screen's wait for the application's initialization (installs from the assets and
 * engine start, run by BrinotorApplication.onCreateSplashActivityStarted), followed by a
 * consistency check of the installed basemaps that restores missing or damaged files.
 * SUCCESS when the app is ready; EXCEPTION when the check fails (stack trace stored for the
 * report); CANCELED when the splash closed meanwhile. When the install itself failed, the
 * application reports that through InitialInstallErrorListener and this task reports nothing.
 */
public class InitializationControllerTask extends CallbackAsyncTask<Void, Void> {

	private static final String TAG = InitializationControllerTask.class.getSimpleName();

	private final SplashActivity activity;

	public InitializationControllerTask(SplashActivity activity, TaskResultCallback callback) {
		super(callback);
		this.activity = activity;
	}

	/** Runs on the thread pool, so waiting here holds back no other AsyncTask. */
	public void execute() {
		executeOnExecutor(THREAD_POOL_EXECUTOR);
	}

	@Override
	protected TaskResult doInBackground(Void... params) {
		try {
			BrinotorApplication.mInitializationSemaphore.acquire();
		} catch (InterruptedException e) {
			return TaskResult.CANCELED;
		}
		if (activity.isFinishing())
			return TaskResult.CANCELED;
		if (!BrinotorApplication.getNavBasemapsDownloader().areBasemapsInstalled()) {
			Log.e(TAG, "Initial install failed");
			cancel(false);
			return TaskResult.EXCEPTION;
		}
		try {
			if (BasemapUtils.initBasemaps(activity.getApplicationContext(), true))
				Log.i(TAG, "Basemaps restored");
		} catch (IOException e) {
			Log.e(TAG, "Basemaps check failed", e);
			BrinotorApplication.setStackTrace(Utils.getStackTraceFromPrint(e));
			return TaskResult.EXCEPTION;
		}
		return TaskResult.SUCCESS;
	}
}
