package com.evvetro.core.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;

import com.evvetro.core.internal.CoreActivity;

/**
 * The progress dialog of a CoreActivity. It is shown for a request code; a cancel by the user is
 * reported to CoreActivity.onCustomProgressCanceled, and a dialog showing when the activity saves
 * its state is shown again by the next instance.
 */
public class ProgressDialog implements DialogInterface.OnCancelListener {

	private static final String KEY_REQUEST = "requestCode";
	private static final String KEY_MESSAGE = "message";

	private final CoreActivity activity;
	private android.app.ProgressDialog dialog;
	private int requestCode;
	private CharSequence message;

	public ProgressDialog(CoreActivity activity, Bundle savedState) {
		this.activity = activity;
		if (savedState != null && savedState.containsKey(KEY_REQUEST))
			show(savedState.getInt(KEY_REQUEST), savedState.getCharSequence(KEY_MESSAGE));
	}

	public void show(int requestCode, CharSequence message) {
		dismiss();
		this.requestCode = requestCode;
		this.message = message;
		dialog = new android.app.ProgressDialog(activity);
		dialog.setIndeterminate(true);
		dialog.setMessage(message);
		dialog.setOnCancelListener(this);
		dialog.show();
	}

	public void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/** The state to hand back to the constructor: empty unless the dialog is showing. */
	public Bundle saveState() {
		Bundle state = new Bundle();
		if (dialog != null && dialog.isShowing()) {
			state.putInt(KEY_REQUEST, requestCode);
			state.putCharSequence(KEY_MESSAGE, message);
		}
		return state;
	}

	@Override
	public void onCancel(DialogInterface d) {
		dialog = null;
		activity.onCustomProgressCanceled(requestCode);
	}
}
