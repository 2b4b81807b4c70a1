package it.brinotor.account;

import android.app.Activity;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.Toast;

import it.brinotor.resources.R;

/**
 * What the map screen does for UgcNetManager's uploads of the user's UGC edits: it asks for a
 * login through the screen's AccountRequests when the edits need one, and tells the user when
 * they have been sent. UgcNetManager calls it on its thread; the work is posted to the handler.
 */
public class UploadUgcData {

	private final Activity mActivity;
	private final Handler mHandler;
	private volatile AccountRequests mAccountRequest;

	public UploadUgcData(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	/** The screen's account requests; null (when the screen goes away) stops the login prompts. */
	public void setAccountRequest(AccountRequests accountRequest) {
		mAccountRequest = accountRequest;
	}

	/** The edits wait for a logged-in user: shows the login dialog. */
	public void loginRequired() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				AccountRequests requests = mAccountRequest;
				if (requests == null || mActivity.isFinishing())
					return;
				DisplayMetrics m = mActivity.getResources().getDisplayMetrics();
				requests.showBrinotorAccountDialogWithSize(m.widthPixels * 9 / 10, m.heightPixels * 2 / 3);
			}
		});
	}

	/** count edits have reached the server. */
	public void uploaded(final int count) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mActivity.isFinishing())
					Toast.makeText(mActivity, mActivity.getResources().getQuantityString(R.plurals.ugc_edits_sent, count, count), Toast.LENGTH_SHORT).show();
			}
		});
	}
}
