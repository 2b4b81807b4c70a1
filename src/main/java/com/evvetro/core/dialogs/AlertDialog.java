package com.evvetro.core.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A message dialog that tells its listener which way it was closed: Activity.RESULT_OK for the
 * positive button, Activity.RESULT_CANCELED for the negative button or a cancel.
 */
public class AlertDialog {

	public interface OnAlertDialogFinished {
		void onAlertDialogClosed(int requestCode, int resultCode);
	}

	/** Shows the dialog; a null negative text leaves out the negative button. */
	public static android.app.AlertDialog show(Context context, final OnAlertDialogFinished listener, final int requestCode,
			CharSequence title, CharSequence message, CharSequence positive, CharSequence negative) {
		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onAlertDialogClosed(requestCode, which == DialogInterface.BUTTON_POSITIVE ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
			}
		};
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(positive, click).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						listener.onAlertDialogClosed(requestCode, Activity.RESULT_CANCELED);
					}
				});
		if (negative != null)
			builder.setNegativeButton(negative, click);
		return builder.show();
	}
}
