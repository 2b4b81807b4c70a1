/*
 * Shows a single restore button that fetches the user's in-app purchases again and reports the
 * outcome in an alert. When the user is already registered, a tap goes straight to the product
 * fetch; otherwise it opens the account login dialog, sized to the translucent content area, and
 * continues from its result callback. The fetch result arrives through a
 * NavInAppProductsListRequest listener, whose alerts are posted to the UI thread. Those alerts are
 * skipped when the activity is gone or finishing. The activity is held only through a
 * WeakReference, and the AccountRequests worker thread is started in the constructor.
 */
package it.brinotor.navinapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import it.brinotor.account.AccountConstants;
import it.brinotor.account.AccountRequests;
import it.brinotor.hd.TranslucentContentManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Vector;

public class RestorePurchaseCellView extends LinearLayout implements View.OnClickListener{

	public static final String BRINOTOR_SETTINGS = "BRINOTOR_SETTINGS_";
	private Button mRestoreButton = null;
	private Context mContext = null;
	private WeakReference<Activity> mainActivity = null;

	private final String TAG = "RestorePurchaseCellView";

	public AccountRequests mAccountRequest = null;

	/**
	 * The context is later cast to Activity, so it must be one. The requests thread starts before
	 * the layout is inflated.
	 */
	public RestorePurchaseCellView(Context context,Activity activity) {

		super(context);
		mAccountRequest = null;
		mContext = context;
		mainActivity = new WeakReference<Activity>(activity);
		mAccountRequest = new AccountRequests(mContext, "RestorePurchaseCellView");
		mAccountRequest.startRequestsThread();
		View.inflate(mContext, R.layout.cellrestorepurchaselayout, this);
		initUIComponents();

	}

	private void initUIComponents() {
		mRestoreButton = (Button) findViewById(R.id.restoreButton);
		mRestoreButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.restoreButton:
			restorePurchaseAction();
			break;

		default:
			break;
		}

	}

	private void restorePurchaseAction() {

		//If user is registered to brinotor account we have already a result we don't need to ask for login
		boolean isRegistered = false; 
		isRegistered = AccountRequests.isUserRegistered();
		if(!isRegistered){
			// The listener must be set before the dialog is shown so that the login result reaches
			// it.
			mAccountRequest.setResultListener(new AccountRequests.LoginResultListenerInterface() {

				@Override
				public void getLoginResult(int loginResult) {
					Log.e(TAG, " " + loginResult);
					// A result of 0 restores only when the email is confirmed and the nickname is
					// non-empty. Any other result opens the update dialog only for a confirmed
					// email with an empty nickname.
					if(loginResult == 0){
						if (AccountConstants.getEmailConfirmed() && AccountConstants.getNickname() != null && !AccountConstants.getNickname().equals("")) 
						{	
							resumeNavPlusProducts();
						}
					}else{
						if (AccountConstants.getEmailConfirmed() && AccountConstants.getNickname() != null && AccountConstants.getNickname().equals("")) 
						{
							mAccountRequest.showUpdateDialog(AccountConstants.getId());
						}
					}

				}
			});
			// Sizes the login dialog to the translucent area minus the window decor padding.
			int widthWithPadding = calculateWidthWithPadding();
			int heightWithPadding = calculateHeightWithPadding();
			mAccountRequest.showBrinotorAccountDialogWithSize(widthWithPadding,heightWithPadding);

		} else {
			resumeNavPlusProducts();
		}

	}

	private int calculateWidthWithPadding() {
		int widthWithPadding = 0;
		// A width of 0 means nothing has been computed yet, so a TranslucentContentManager is
		// created first. Example: width 1000 with paddings of 20 and 20 gives 960.
		if(TranslucentContentManager.getTranslucentWidth() == 0) {
			new TranslucentContentManager(mainActivity.get(), true);
		}
		widthWithPadding = TranslucentContentManager.getTranslucentWidth();                   
		final View decorView = mainActivity.get().getWindow().getDecorView();
		int paddingLeft = decorView.getPaddingLeft();
		int paddindRight = decorView.getPaddingRight();
		widthWithPadding = widthWithPadding - (paddindRight + paddingLeft);
		return widthWithPadding;
	}
	private int calculateHeightWithPadding() {
		int heightWithPadding = 0;
		// Same as the width: a height of 1600 with top 50 and bottom 30 padding gives 1520.
		if(TranslucentContentManager.getTranslucentHeight() == 0) {
			new TranslucentContentManager(mainActivity.get(), true);
		}
		heightWithPadding = TranslucentContentManager.getTranslucentHeight();                   
		final View decorView = mainActivity.get().getWindow().getDecorView();
		final int paddingTop = decorView.getPaddingTop();
		final int paddingBottom = decorView.getPaddingBottom();
		heightWithPadding = heightWithPadding - (paddingTop + paddingBottom);
		return heightWithPadding;
	}

	private void resumeNavPlusProducts() {
		final Vector<InAppBillingProduct> customRequests = null;

		NavInAppProductsListRequest listener = new NavInAppProductsListRequest() {

			@Override
			public void onProductsListReady(final HashMap<String, Vector<InAppBillingProduct>> listProductsOK) {
				Vector<InAppBillingProduct> compareProductsList = null;
				// A null result or an empty purchased list both lead to the "no purchases to
				// restore" alert.
				if(listProductsOK != null){
					compareProductsList = InAppProductsManager.getAllNavProductsPurchased();
				}
				if(compareProductsList == null || compareProductsList.isEmpty()) {
					((Activity)mContext).runOnUiThread(new Runnable() {

						@Override
						public void run() {

							// Skips the alert when the activity is gone or finishing, since
							// showing a dialog on it would fail.
							if (mainActivity ==null||mainActivity.get()==null 
									|| mainActivity.get().isFinishing())
								return;

							AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
							alert.setTitle(mContext.getString(R.string.no_restore_purchases_title));
							alert.setMessage(mContext.getString(R.string.no_restore_purchases_message));
							alert.setPositiveButton(mContext.getString(R.string.close), new DialogInterface.OnClickListener() {   
								public void onClick(DialogInterface dialog, int whichButton) {  
									dialog.cancel();  	
								}  
							});
							alert.show();
						}
					});

				}else{
					int navPlusRestoreCounter = 0;
					// Preference file "BRINOTOR_SETTINGS_Boating", mode 0 (private).
					SharedPreferences mPreferences = mContext.getSharedPreferences(RestorePurchaseCellView.BRINOTOR_SETTINGS + "Boating", 0);
					// Uses the "BRINOTOR_SETTINGS_Boating" preferences, in private mode 0, and
					// lets SettingsActivity reset UGC data in them when needed.
					SettingsActivity.resetUGCIfNeeded(mPreferences);

					for (int i = 0; i < compareProductsList.size(); i++) {
						InAppBillingProduct tmpProduct = compareProductsList.get(i);
						if(tmpProduct.getmStore_ID().contains("npl") && !tmpProduct.ismExpired() && !tmpProduct.ismFake()) {
							navPlusRestoreCounter++;
						}
					}
					((Activity)mContext).runOnUiThread(new Runnable() {

						@Override
						public void run() {

							if (mainActivity ==null||mainActivity.get()==null 
									|| mainActivity.get().isFinishing())
								return;

							AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
							alert.setTitle(mContext.getString(R.string.restore_purchases_title));
							alert.setMessage(mContext.getString(R.string.restore_purchases_message));
							alert.setPositiveButton(mContext.getString(R.string.close), new DialogInterface.OnClickListener() {   
								public void onClick(DialogInterface dialog, int whichButton) {  
									dialog.cancel();  	
								}  
							});
							alert.show();
						}
					});
				}
			}
		};
		InAppProductsManager productManager = InAppProductsManager.getInstance();
		if (productManager != null) {
			// When getInstance returns null nothing is fetched, and no alert appears.
			productManager.GetProducts(customRequests, true, listener);
		}
	}
}
