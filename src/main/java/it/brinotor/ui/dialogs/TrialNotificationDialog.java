/*
 * Configures one AlertDialog for either end of the nav plus trial: updateConfiguration takes the
 * message, button text and broadcast action from a single start flag, and adds a Close button that
 * only dismisses.
 */
package it.brinotor.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.resources.R;

/**
 * The nav plus trial notices, configured by the intent's "TRIAL_NOTIFICATION_TYPE": the trial
 * offer, whose start button broadcasts "navplus_trial_notification", and the trial's end, whose
 * button broadcasts "show_products" to open the store.
 */
public class TrialNotificationDialog extends AlertDialog {

	public enum TrialNotificationType { NAV_PLUS_START, NAV_PLUS_END }

	public TrialNotificationDialog(Activity activity) {
		super(activity);
	}

	public void updateConfiguration(Intent intent) {
		setTitle(R.string.store_navplus_trial_title);
		// Any value other than NAV_PLUS_START, including a missing extra, selects the end-of-trial
		// notice.
		boolean start = intent.getSerializableExtra("TRIAL_NOTIFICATION_TYPE") == TrialNotificationType.NAV_PLUS_START;
		// The start message carries MAX_TRIAL_UNITS as its count.
		setMessage(start ? getContext().getString(R.string.store_navplus_trial_start, BackedupCountersManager.MAX_TRIAL_UNITS)
				: getContext().getString(R.string.store_navplus_trial_end));
		// Built once and captured by the listener, so every click sends the same intent.
		final Intent broadcast = new Intent(start ? "navplus_trial_notification" : "show_products");
		setButton(BUTTON_POSITIVE, getContext().getString(start ? R.string.store_start_trial : R.string.get_brinotor_plus),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				LocalBroadcastManager.getInstance(getContext().getApplicationContext()).sendBroadcast(broadcast);
			}
		});
		setButton(BUTTON_NEGATIVE, getContext().getString(R.string.close), (DialogInterface.OnClickListener) null);
	}
}
