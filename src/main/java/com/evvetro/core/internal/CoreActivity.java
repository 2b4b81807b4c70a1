package com.evvetro.core.internal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.evvetro.core.dialogs.AlertDialog;
import com.evvetro.core.dialogs.ProgressDialog;
import com.evvetro.core.network.NetworkActivityWorker;
import com.evvetro.core.network.NetworkRequest;
import com.evvetro.core.network.NetworkResponse;
import com.evvetro.core.network.NetworkTask;
import com.evvetro.core.network.RequestInterface;
import com.evvetro.core.utilities.Action;
import com.evvetro.core.utilities.Dbg;
import com.evvetro.core.utilities.InjectionUtils;

import it.brinotor.BrinotorApplication;

import java.util.ArrayList;

/**
 * Base activity class that manages the network worker, field injections and the progress dialog.
 */

public abstract class CoreActivity extends FragmentActivity implements AlertDialog.OnAlertDialogFinished, NetworkTask.NetworkListener {

	/**
	 * This is shared by every activity instance. It is created at class load, bound to the Looper
	 * of the loading thread.
	 */
	private static Handler handler = new Handler();
	private static final String STATE_VARS = "_stateVars";
	private static final String STATE_PROGRESS = "_stateProgress";

	protected static final String TAG = "CoreActivity";
	// global objects
	private NetworkActivityWorker worker;
	private ProgressDialog progress;

	private boolean isPaused = true;
	private boolean injectionsDone = false;

	private boolean validationsDisabled = false;
	
	/**
	 * Called when the activity is starting. This is where most initialization
	 * should go: calling @ setContentView (int) to inflate the activity's UI,
	 * using @ findViewById (int) to programmatically interact with widgets in
	 * the UI
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Injection and worker setup run before super.onCreate, so injected fields and the worker
		// are ready when the support library restores fragments there. On a first launch
		// savedInstanceState is null and only intent extras are injected.
		Dbg.activityStart(this);
		doInjections(savedInstanceState);
		worker = NetworkActivityWorker.onCreate(this, savedInstanceState);
		super.onCreate(savedInstanceState);
		// The dialog is built after super.onCreate. On a first launch it gets a null bundle;
		// otherwise it gets the one stored under STATE_PROGRESS by onSaveInstanceState.
		progress = getApp().newProgressDialog(this, savedInstanceState == null ? null : savedInstanceState.getBundle(STATE_PROGRESS));
	}

	/**
	 * Set the activity content from a layout resource and process view
	 * injection
	 */
	protected void setContentView(int layout, boolean injectViews) {
		setContentView(layout);

		if (injectViews) {
			InjectionUtils.injectViews(this);
		}
	}
	
	private void broadcastChanges() {
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		if (broadcastManager != null){
			// Receivers must register for this same action string and read the boolean extra.
			Intent intent = new Intent("handle_attention");
			intent.putExtra("shouldShowAttention", true);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Map fields to extra variables and retrieve saved variables values. This is called in @ onCreate (Bundle)
	 * @see @ onCreate (Bundle)
	 */
	protected void doInjections(Bundle savedInstanceState) {
		// The flag makes this run once per instance, so a subclass may call it early and the call
		// from onCreate then does nothing. The extras bundle is null when the intent carries no
		// extras.
		if (!injectionsDone) {
			injectionsDone = true;
			InjectionUtils.injectExtraVars(this, getIntent().getExtras());

			if (savedInstanceState != null) {
				InjectionUtils.injectStateVars(this, savedInstanceState.getBundle(STATE_VARS));
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	//
	// PUBLIC API
	//
	// ////////////////////////////////////////////////////////////////////////

	/**
	 * Get server api class
	 */
	public RequestInterface server() {
		return getWorker().server();
	}

	/**
	 * Get application instance
	 */
	public CoreApplication getApp() {
		return (CoreApplication) getApplicationContext();
	}
	
	/**
	 * Make required field validation
	 */
	protected void requireValidation(final EditText et) {
		et.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// While validations are disabled, text changes skip validateForm, so fields can be
				// filled from code without being validated.
				if (!isValidationsDisabled()) {
					validateForm(et);
				}
			}
		});
	}

	/**
	 * Validate form
	 */
	protected void validateForm(View view) {
	}

	/**
	 * Get current NetworkWorker instance
	 */
	public NetworkActivityWorker getWorker() {
		return worker;
	}

	/**
	 * Called on alert dialog close
	 */
	@Override
	public void onAlertDialogClosed(int requestCode, int resultCode) {
	}

	public void doInitialRequests() {
	}

	/**
	 * Called when a custom progress dialog is canceled by the user
	 */
	public void onCustomProgressCanceled(int requestCode) {
	}

	public void performRequest(NetworkRequest req) {
		getWorker().performRequest(req);
	}

	/**
	 * Callback from the NetworkWorker class on the server response
	 * 
	 * @param request
	 * @param response
	 */
	@Override
	public void onServerResponse(NetworkRequest request, NetworkResponse response) {
	}

	/**
	 * Called when the session is no longer valid
	 * 
	 * @param req
	 * @param resp
	 */
	@Override
	public void onInvalidSession(NetworkRequest req, NetworkResponse resp) {
	}

	/**
	 * Called when the request is canceled
	 */
	public void onRequestCanceled(NetworkRequest req) {
	}

	/**
	 * Helper method to get the handler
	 */
	public Handler getHandler() {
		return handler;
	}

	public void onCreateMenu(ArrayList<Action> menuItems) {
		// override to insert items and do stuff
	}

	public void onMenuOptionChosen(Enum<?> actionId) {
		// override to select item
	}
	

	/**
	 * This method is called when the user is about to leave your activity.
	 */
	@Override
	protected void onPause() {
		isPaused = true;
		getApp().onPause(this);
		// This cast throws ClassCastException unless the application class is a
		// BrinotorApplication; onResume makes the same cast.
		BrinotorApplication theApplication = ((BrinotorApplication) getApplication());
		theApplication.startTransitionTimer();
		super.onPause();
	}

	/**
	 * Called when the activity is coming to foreground
	 */
	@Override
	protected void onResume() {
		isPaused = false;
		getApp().onResume(this);
		BrinotorApplication theApplication = ((BrinotorApplication) getApplication());
		
		// The background flag is read before the transition timer is stopped.
		if(theApplication.isBackgroundDetected) {
			broadcastChanges();
		}
		
		theApplication.stopTransitionTimer();
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The worker is started after the activity and stopped before it in onStop, so its
		// lifetime sits inside onStart/onStop.
		worker.onStart();
	}

	@Override
	protected void onStop() {
		worker.onStop();
		super.onStop();
	}

	/**
	 * Called to retrieve per-instance state from an activity before being killed so that the state can be restored in @ onCreate (Bundle) or * onRestoreInstanceState(Bundle) (the Bundle populated by this
	 * method will be passed to both).
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The bundle keys STATE_VARS and STATE_PROGRESS must match the ones read back in onCreate
		// and doInjections.
		super.onSaveInstanceState(outState);
		worker.onSaveInstanceState(outState);
		Bundle state = InjectionUtils.saveInjectedVars(this);
		outState.putBundle(STATE_VARS, state);
		outState.putBundle(STATE_PROGRESS, progress.saveState());
	}

	/**
	 * Called when the activity is being destroyed for a configuration change. The returned value is handed unmodified
	 * to the next activity instance; here it is the worker's retained data.
	 */
	@Override
	public final NetworkActivityWorker.NetworkActivityRetainedData onRetainCustomNonConfigurationInstance() {
		return worker.onRetainNonConfigurationInstance();
	}

	/**
	 * Called when retained custom data needs to be stored
	 */
	public Object onRetainCustomData() {
		return null;
	}

	/**
	 * Called when getting retained custom data
	 */
	protected Object getRetainedCustomData() {
		return worker.getRetainedCustomData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Defines whether the activity requires the user to be logged in
	 */

	public boolean requiresLogin() {
		// By default every activity requires login; override to return false.
		return true;
	}

	/*****
	 * Getter methods
	 */

	public boolean isPaused() {
		return isPaused;
	}

	public ProgressDialog getProgress() {
		return progress;
	}

	/*****
	 * Setter methods
	 */

	public boolean isValidationsDisabled() {
		return validationsDisabled;
	}

	public void setValidationsDisabled(boolean validationsDisabled) {
		this.validationsDisabled = validationsDisabled;
	}

}
