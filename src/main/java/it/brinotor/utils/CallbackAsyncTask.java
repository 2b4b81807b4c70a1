package it.brinotor.utils;

import android.os.AsyncTask;

/** An AsyncTask that ends with a TaskResult, handed to its callback on the main thread. A cancelled task reports nothing. */
public abstract class CallbackAsyncTask<Params, Progress> extends AsyncTask<Params, Progress, CallbackAsyncTask.TaskResult> {

	public enum TaskResult {
		SUCCESS, CANCELED, EXCEPTION
	}

	public interface TaskResultCallback {
		void onResult(TaskResult result);
	}

	private final TaskResultCallback callback;

	protected CallbackAsyncTask(TaskResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(TaskResult result) {
		if (callback != null)
			callback.onResult(result);
	}
}
