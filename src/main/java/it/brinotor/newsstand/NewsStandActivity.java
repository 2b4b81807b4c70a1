package it.brinotor.newsstand;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import it.brinotor.newsstand.library.LibraryActivity;
import it.brinotor.newsstand.store.NewsStandLanguageDialog;
import it.brinotor.newsstand.store.StoreActivity;

/**
 * Entry to the newsstand: the first time it asks for the languages, then opens the store (request
 * "newsstand_activity_request_code"). The store's 102 opens the library, which answers the caller;
 * any other result of the store is handed to the caller.
 */
public class NewsStandActivity extends Activity implements DialogInterface.OnDismissListener {

	private int mStoreRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mStoreRequest = getIntent().getIntExtra("newsstand_activity_request_code", 1);
		// Recreated under the open store: its result comes to onActivityResult.
		if (savedInstanceState != null)
			return;
		if (isInitialized()) {
			openStore();
		} else {
			NewsStandLanguageDialog dialog = new NewsStandLanguageDialog(this, false);
			dialog.setOnDismissListener(this);
			dialog.show();
		}
	}

	private boolean isInitialized() {
		return getSharedPreferences("BRINOTOR_SETTINGS_Boating", 0).getInt("NEWSSTAND_INITIALIZED", 0) == 1;
	}

	/** OK marks the newsstand initialized (after the dismiss); cancel leaves it not. */
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (isInitialized())
			openStore();
		else
			finish();
	}

	private void openStore() {
		startActivityForResult(new Intent(this, StoreActivity.class), mStoreRequest);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 102)
			startActivity(new Intent(this, LibraryActivity.class).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
		else
			setResult(resultCode, data);
		finish();
	}
}
