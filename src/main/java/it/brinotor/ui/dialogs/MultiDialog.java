package it.brinotor.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

/**
 * Shows the gift, trial and product dialogs as a fragment of a FragmentActivity, so they survive
 * a configuration change. Its arguments keep the dialog type, the configuring intent and texts.
 */
public class MultiDialog extends DialogFragment {

	public enum DialogType { APPLICATION_GIFT, PRODUCT_RENEW_OR_PURCHASE, TRIAL_NOTIFICATION }

	public static MultiDialog newInstance(DialogType type, Intent intent, CharSequence... texts) {
		Bundle args = new Bundle();
		args.putSerializable("type", type);
		args.putParcelable("intent", intent);
		args.putCharSequenceArray("texts", texts);
		MultiDialog dialog = new MultiDialog();
		dialog.setArguments(args);
		return dialog;
	}

	/** context must be a FragmentActivity; throws IllegalStateException after its state was saved. */
	public void show(Context context, String tag) {
		show(((FragmentActivity) context).getSupportFragmentManager(), tag);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = getActivity();
		Intent intent = getArguments().getParcelable("intent");
		CharSequence[] texts = getArguments().getCharSequenceArray("texts");
		switch ((DialogType) getArguments().getSerializable("type")) {
		case APPLICATION_GIFT:
			return new GiftUpdateDialog(activity, texts[0], texts[1], texts[2]);
		case TRIAL_NOTIFICATION:
			TrialNotificationDialog trialDialog = new TrialNotificationDialog(activity);
			trialDialog.updateConfiguration(intent);
			return trialDialog;
		default:
			ProductDialog productDialog = new ProductDialog(activity);
			productDialog.updateConfiguration(intent);
			return productDialog;
		}
	}
}
