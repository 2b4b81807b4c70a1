package it.brinotor.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import it.brinotor.resources.R;

/**
 * The gift notice shown once after an upgrade, with the title and message given. A non-empty
 * okText makes a button that broadcasts "gift_ok" (the map screen then checks for chart updates);
 * Close broadcasts "gift_exit".
 */
public class GiftUpdateDialog extends AlertDialog {

	public GiftUpdateDialog(Activity activity, CharSequence okText, CharSequence title, CharSequence message) {
		super(activity);
		setTitle(title);
		setMessage(message);
		if (okText.length() > 0)
			setButton(BUTTON_POSITIVE, okText, broadcast("gift_ok"));
		setButton(BUTTON_NEGATIVE, activity.getString(R.string.close), broadcast("gift_exit"));
	}

	private DialogInterface.OnClickListener broadcast(final String action) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				LocalBroadcastManager.getInstance(getContext().getApplicationContext()).sendBroadcast(new Intent(action));
			}
		};
	}
}
