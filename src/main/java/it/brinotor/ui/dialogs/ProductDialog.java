/*
 * Fills an AlertDialog from an intent: updateConfiguration looks up the product by STORE_ID, picks
 * title, message and positive button by DIALOG_TYPE, and always adds a Close button. The positive
 * button sends its prepared intent through LocalBroadcastManager, so the action itself is left to
 * whichever receiver listens for it.
 */
package it.brinotor.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.resources.R;

/**
 * Product prompts, configured by the intent's "DIALOG_TYPE": a trial offer (ENM, map options),
 * whose start button broadcasts the trial's action, or the end of the ENM trial and an expired
 * nav plus, whose button broadcasts "show_product_details" with the intent's STORE_ID and TYPE.
 */
public class ProductDialog extends AlertDialog {

	public enum DialogType { ENM_TRIAL_START, ENM_TRIAL_END, MO_TRIAL, RENEW }

	public ProductDialog(Activity activity) {
		super(activity);
	}

	public void updateConfiguration(Intent intent) {
		// An unknown STORE_ID yields null here, so the title or message then shows an empty name.
		InAppBillingProduct product = InAppProductsManager.getInstance().getProductByStoreID(intent.getStringExtra("STORE_ID"));
		String name = product != null ? product.getmProduct_Name() : "";
		// MAX_TRIAL_UNITS fills the count in both trial-start messages.
		int units = BackedupCountersManager.MAX_TRIAL_UNITS;
		// The intent must carry DIALOG_TYPE, since switching on a null enum throws
		// NullPointerException.
		switch ((DialogType) intent.getSerializableExtra("DIALOG_TYPE")) {
		case ENM_TRIAL_START:
			setTitle(R.string.nav_module_free_trial);
			setMessage(getContext().getString(R.string.store_enm_trial_start, units));
			setBroadcastButton(R.string.store_start_trial, new Intent("start_enm_trial"));
			break;
		case MO_TRIAL:
			setTitle(name);
			setMessage(getContext().getString(R.string.store_mo_trial_start, units));
			setBroadcastButton(R.string.store_start_trial, new Intent("start_mo_trial"));
			break;
		case ENM_TRIAL_END:
			setTitle(R.string.nav_module_free_trial);
			setMessage(getContext().getString(R.string.store_enm_trial_end));
			// putExtras copies every extra of the configuring intent into the broadcast, so the
			// receiver gets the same STORE_ID.
			setBroadcastButton(R.string.store_buy, new Intent("show_product_details").putExtras(intent));
			break;
		case RENEW:
			setTitle(R.string.expired);
			setMessage(getContext().getString(R.string.store_renew_message, name));
			setBroadcastButton(R.string.renew, new Intent("show_product_details").putExtras(intent));
			break;
		}
		// A null listener makes Close only dismiss the dialog.
		setButton(BUTTON_NEGATIVE, getContext().getString(R.string.close), (DialogInterface.OnClickListener) null);
	}

	/**
	 * Each call replaces the positive button, so only the last one set in a configuration remains.
	 */
	private void setBroadcastButton(int textId, final Intent broadcast) {
		setButton(BUTTON_POSITIVE, getContext().getString(textId), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				LocalBroadcastManager.getInstance(getContext().getApplicationContext()).sendBroadcast(broadcast);
			}
		});
	}
}
