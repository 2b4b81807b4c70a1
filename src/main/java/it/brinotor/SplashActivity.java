/*
 * Runs the startup screen. It checks that external storage is mounted and that the app folders
 * exist, repairs stored tracks, optionally starts a license check, and launches an asynchronous
 * initialization task. When that task reports SUCCESS, startNavMainActivity reveals the terms
 * layout; a tap there records the initialStart flag and opens the map activity chosen in settings.
 * If a network is up, that step first waits for remote configuration to become ready or to fail.
 * Initialization failures, install errors and cursor errors all end in errorDialogBuilder, which
 * shows a blocking dialog, sends the stored stack trace and finishes. The license callback and
 * displayLicensingError share mHandler and mLicenseProgressDialog, so checkLicensing must run
 * before either is used.
 */
package it.brinotor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.NavLicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import it.brinotor.appinit.InitialInstallErrorListener;
import it.brinotor.appinit.InitializationControllerTask;
import it.brinotor.common.GeoItems;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.flurry.FlurryService;
import it.brinotor.map.SavedData;
import it.brinotor.mapoptions.MapOptionsWorker;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.target.TargetCostants;
import it.brinotor.track.SkiTrack;
import it.brinotor.utils.CallbackAsyncTask;
import it.brinotor.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Vector;

import galberio.navnetwork.NavRemoteConfigurationManager;
import galberio.navtrack.Track;

/**
 * Implements InitialInstallErrorListener so initialization code can report an install failure
 * back. onCreate hands this activity to the application context through SplashActivityInterface.
 */
public class SplashActivity extends NavActivity implements InitialInstallErrorListener {

	private static final String TAG = SplashActivity.class.getSimpleName();

	public static final String APP_VERSION_CODE = "APP_VERSION_CODE";
	
	// Contains the shared preferences.
	private SharedPreferences mPreferences;
	
	/**
	 * Prefix for preference file names; onCreate appends "Boating" to it.
	 */
	public static final String BRINOTOR_SETTINGS = "BRINOTOR_SETTINGS_";
	
	private Context mContext;

	private ProgressBar progress;

	private LinearLayout mSplashLayout;

	// LICENSE

	// These are the predefined salt
	static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Stays null unless licensing is enabled, which is why onDestroy checks it before use.
	 */
	private LicenseChecker mChecker;
	/**
	 * Created in checkLicensing on the UI thread; the license callback and displayLicensingError
	 * post their UI work through it.
	 */
	private Handler mHandler;
	private MyLicenseCheckerCallback mLicenseCheckerCallback;
	/**
	 * Assigned only by licensingPopUp. It is dismissed on allow, before an error dialog is shown,
	 * and in onDestroy.
	 */
	private ProgressDialog mLicenseProgressDialog;
	
	private SplashActivityInterface mSplashListener = null;
	
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mContext = getApplicationContext();
		// Returning here skips all setup, so every field of this instance stays null, including
		// mChecker, which onDestroy tolerates.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0){
			finish();
			// Activity was brought to front and not created,
			// Thus finishing this will get us to the last viewed activity
			return;
		}
		
		// Check for external storage
		if(!StorageUtils.isExternalStorageMounted()){
			// Each early exit shows a dialog whose button finishes the activity. The return stops
			// onCreate before any layout is set.
			AlertDialog noStorageDialog = new AlertDialog.Builder(this).create();
			noStorageDialog.setTitle(getString(R.string.alert_sd_not_found));
			noStorageDialog.setMessage(getString(R.string.alert_mount_sd));
			noStorageDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			// show() throws BadTokenException when the window is no longer valid. The exception is
			// only printed, so the activity stays open with no dialog.
			try{
				noStorageDialog.show();
			}catch(WindowManager.BadTokenException e){
				e.printStackTrace();
			}
			return;
		}
		
		// If the application folders cannot be created, warn the user and quit the app
		if (!ApplicationCommonPaths.checkAndCreateAppDirs()) {
			AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setTitle(getText(R.string.ioex));
			alert.setMessage(getText(R.string.nullex));
			alert.setCancelable(false);
			alert.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			try{
				alert.show();
			}catch(WindowManager.BadTokenException e){
				e.printStackTrace();
			}
			return;
		}
		
		// The application context is cast directly, so the Application class must implement
		// SplashActivityInterface or this line throws ClassCastException.
		mSplashListener = (SplashActivityInterface)mContext; 
		if (mSplashListener != null)
			mSplashListener.onCreateSplashActivityStarted(this);

		// Resolves to the file BRINOTOR_SETTINGS_Boating. The same instance receives the
		// initialStart flag in startNavMainActivity.
		mPreferences = getSharedPreferences(BRINOTOR_SETTINGS + "Boating", MODE_PRIVATE);

		setContentView(R.layout.splash);

		mSplashLayout = (LinearLayout) findViewById(R.id.splash_layout);

		Resources res = getResources();
		Configuration config = res.getConfiguration();

		// Other orientations keep the layout's own background; later rotations are handled in
		// onConfigurationChanged.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) 
		{
			Utils.setBackground(mSplashLayout, getResources().getDrawable(R.drawable.splash_background_land));
		}


		progress = (ProgressBar) findViewById(R.id.splash_progress_bar);

		FlurryService.startServiceIfEnabled(mContext);

		// Recover latest track if possible
		recoverLatestTrack();

		// Repair or delete tracks whose files may be corrupted
		appTracksRecover();

		// LICENSING

		// Construct the LicenseChecker with a Policy.
		mChecker = null;
		// Track repair above has already finished when licensing starts. License callbacks arrive
		// later and can raise dialogs while initialization runs in parallel.
		if (TargetCostants.LICENSING_ENABLED) 	checkLicensing();

		RelativeLayout layout;
		layout = (RelativeLayout) findViewById(R.id.upper_side_layout);
		layout.setVisibility(View.VISIBLE);

		progress.setVisibility(View.VISIBLE);

		// Initialization starts only while storage is still mounted; otherwise this dialog
		// finishes the activity.
		if(!StorageUtils.isExternalStorageMounted()){
			AlertDialog alert = new AlertDialog.Builder(SplashActivity.this).create();
			alert.setTitle(getText(R.string.sd_mounted_title));
			alert.setMessage(getText(R.string.sd_mounted_message));
			alert.setCancelable(false);
			alert.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			try{
				alert.show();
			}catch(WindowManager.BadTokenException e){
				e.printStackTrace();
			}
		}else{
			try{
				// The callback routes the task's TaskResult to handleInitializationResult. An
				// exception thrown while building or starting the task goes to manageMessageError
				// with a report.
				InitializationControllerTask initController = new InitializationControllerTask(SplashActivity.this,new CallbackAsyncTask.TaskResultCallback() {
					@Override
					public void onResult(CallbackAsyncTask.TaskResult result) {
						handleInitializationResult(result);
					}
				});
				initController.execute();
			}catch (Exception e) {
				manageMessageError(e);
			}
		}

		final String beforePart = getString(R.string.accept_by_clicking);
		final String afterPart = getString(R.string.terms_of_use);
		final String suffix = " ";
		Spannable span = new SpannableString(beforePart+suffix+afterPart);

		ClickableSpan clickable = new ClickableSpan() {

			@Override
			public void onClick(View textView) {
				startActivity(new Intent(SplashActivity.this, DisclosureActivity.class));
			}
		};
		// The clickable range starts after the text before it and the space. For example, a
		// 6-character beforePart gives a range from 7 to 7 + afterPart.length(), so only the terms
		// text is tappable.
		span.setSpan(clickable, beforePart.length() + suffix.length(), beforePart.length() + suffix.length() + afterPart.length(),
													Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), (beforePart.length() + suffix.length()),
				(beforePart.length() + suffix.length() + afterPart.length()),
													Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		TextView acceptTerms = (TextView) findViewById(R.id.use_terms_textview);
		acceptTerms.setText(span);

		// Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
		acceptTerms.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void copyDBFileOnSD(){
		String dbPath = mContext.getDatabasePath("Markers.db").getPath();
		File dbFile = new File(dbPath);

		InputStream myInput = null;
		OutputStream myOutput = null;
		
		Log.d("testing", " testing db path " + dbPath);
		Log.d("testing", " testing db exist " + dbFile.exists());
		
		if (dbFile.exists()){
			try{
				File dbDebugPath = new File(Environment.getExternalStorageDirectory().getPath() + "/DB_DEBUG");
				if (!dbDebugPath.exists())
					dbDebugPath.mkdir();
				myOutput = new FileOutputStream(dbDebugPath.getAbsolutePath() + "/Markers.db");
				myInput = new FileInputStream(dbPath);
				byte[] buffer = new byte[1024];
				int length;

				while ((length = myInput.read(buffer))>0){
					myOutput.write(buffer, 0, length);
				}
				myOutput.flush();

			}catch(Exception e){

			}finally{
				try{
					if (myOutput != null)
						myOutput.close();
					if (myInput != null)
						myInput.close();
				}catch (Exception e) {}
			}

		}
	}
	
	
	/**
	 * The Handler is created here, on the thread running onCreate, so callback results can post UI
	 * work back to that thread.
	 */
	private void checkLicensing(){
		mHandler = new Handler();
		mLicenseCheckerCallback = new MyLicenseCheckerCallback();
		String fullID = "AAAandroid_idCCC";

		mChecker = new LicenseChecker(getApplicationContext(), new ServerManagedPolicy(getApplicationContext(),
				new AESObfuscator(SALT, getPackageName(), fullID)), "YOUR_BASE64_LICENSE_PUBLIC_KEY");
		mChecker.checkAccess(mLicenseCheckerCallback);
	}

	/**
	 * Bridges license results to the UI. Each method returns early once the activity is finishing,
	 * so no dialog is shown on a closing window.
	 */
	private class MyLicenseCheckerCallback implements NavLicenseCheckerCallback {
		@Override
		public void allow(int reason) {
			if (isFinishing()) {
				return;
			}
			// On allow, only the progress dialog is dismissed; moving on to the main screen stays
			// with the initialization task.
			mHandler.post(new Runnable() {
				public void run() {
					try{
						if (mLicenseProgressDialog != null
							&& mLicenseProgressDialog.isShowing()) {
						mLicenseProgressDialog.dismiss();
						}
					}catch(IllegalArgumentException e){
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

		@Override
		public void dontAllow(int reason) {
			if (isFinishing()) {
				return;
			}
			// One specific reason code gets the invalid-license message. Every other reason gets
			// the connection-error title with the retry message.
			switch (reason) {
			case 561:
				displayLicensingError(getString(R.string.error),getString(R.string.invalid_license_message));
				break;
			default:
				displayLicensingError(getString(R.string.alert_connection_err),getString(R.string.retry_license_message));
				break;

			}
		}

		@Override
		public void applicationError(int errorCode) {
			if (isFinishing()) {
				return;
			}
			// Show error to user
			String result;
			// Codes 1 to 6 map to fixed names, and that name is itself the message shown. Any
			// other code shows UNKNOWN_ERROR.
			switch (errorCode) {
			case 1:
				result = "ERROR_INVALID_PACKAGE_NAME";
				break;
			case 2:
				result = "ERROR_NON_MATCHING_UID";
				break;
			case 3:
				result = "ERROR_NOT_MARKET_MANAGED";
				break;
			case 4:
				result = "ERROR_CHECK_IN_PROGRESS";
				break;
			case 5:
				result = "ERROR_INVALID_PUBLIC_KEY";
				break;
			case 6:
				result = "ERROR_MISSING_PERMISSION";
				break;
			default:
				result = "UNKNOWN_ERROR";
				break;
			}
			displayLicensingError(getString(R.string.error), result);
		}

		/**
		 * Called when the check starts, so the user sees an indeterminate progress dialog until a
		 * result arrives.
		 */
		@Override
		public void showLicensingPopUp() {
			licensingPopUp();
		}
	}

	/**
	 * Replaces any earlier reference without dismissing the dialog it pointed to.
	 */
	private void licensingPopUp() {
		mLicenseProgressDialog = new ProgressDialog(this);
		mLicenseProgressDialog.setMessage(getString(R.string.check_license_message));
		mLicenseProgressDialog.setIndeterminate(true);
		mLicenseProgressDialog.show();
	}
	
	
	
	/**
	 * Restores the track stored with the old file naming scheme,
	 * renaming its files after the track id in database.
	 * */
	
	private boolean recoverLatestTrack(){
			
			// Migration runs only when both old-scheme files exist under rootPath/Boating.
			String skiTrackDefaultName = ApplicationCommonPaths.rootPath + "/Boating/navtrack.dat";
			String skiTrackDefaultSegName = ApplicationCommonPaths.rootPath + "/Boating/segnavtrack.dat";
			
			File tmpTrackFile = new File(skiTrackDefaultName);
			File tmpTrackSegFile = new File(skiTrackDefaultSegName);
			
			// Check if there exist stored files of old track
			if(tmpTrackFile.exists() && tmpTrackSegFile.exists()){

				// Retrieve all the track in application database for requested mode
				Vector<GeoItems> allTracksItem = retrieveAllTracksInDB();
				
				if (allTracksItem!=null){
					
					// Only the first track whose file is named navtrack.dat and whose dbId is
					// positive is migrated; the method returns right after it. For example, dbId
					// 42 becomes navtrack42.dat and segnavtrack42.dat in the same folder.
					for (int i=0;i<allTracksItem.size();i++){
						// The cast holds because retrieveAllTracksInDB adds only TrackItem
						// objects.
						TrackItem tmpTrackItem = (TrackItem) allTracksItem.get(i);
						Track tmpTrack = null;
						if (tmpTrackItem!=null)
							tmpTrack = tmpTrackItem.getTrack();

						if (tmpTrack != null) {

							String tmpTrackFileName = tmpTrack.getFilename();
							int tmpTrackDBID = allTracksItem.get(i).dbId;
							File tmpFile = new File(tmpTrackFileName);
							String segFileName = tmpFile.getParent() + "/segnavtrack.dat" ;
							File tmpSegFile = new File(segFileName);
							
							// Check if the current track points to file with old naming scheme in order to resolve this possible corrupted track
							if(tmpFile.getName().compareTo("navtrack.dat") == 0 && tmpTrackDBID > 0){

								String tmpFilePath = tmpFile.getParent();
								//Store the current track file with the track item id in database
								String newFileName = tmpFilePath + "/navtrack" + Integer.toString(tmpTrackDBID) + ".dat";
								String newSegFileName = tmpFilePath + "/segnavtrack" + Integer.toString(tmpTrackDBID) + ".dat";
								boolean trackFileFlag = tmpFile.renameTo(new File(newFileName));
								boolean trackSegFileFlag = tmpSegFile.renameTo(new File(newSegFileName));
								// The final ret is true only if both renames and the database
								// commit succeed. The item is still saved and committed with the
								// new name when a rename fails.
								boolean ret = (trackFileFlag & trackSegFileFlag);

								// Stored updated track extras into database
								TrackItem item = (TrackItem)allTracksItem.get(i);
								item.setExtras("trackData", newFileName);
								// The track is saved through SkiTrack with the updated trackData
								// before the item's row is committed.
								SkiTrack tmpSkiTrack = new SkiTrack((TrackItem)allTracksItem.get(i), null, null, false);
								tmpSkiTrack.finallySave(mContext, false, false);

								ret &= item.commitOnDb(mContext);
								
								return ret;
							}
						}
					}
				}
			}
			
		return false;
	}

	/**
	 * For each suspect track it looks for rootPath/Boating/<uuid>.dat. If that file exists,
	 * trackData is pointed at it and committed; otherwise the track is deleted. It runs after
	 * recoverLatestTrack, whose committed rename keeps a migrated track from matching the
	 * navtrack.dat check.
	 */
	private void appTracksRecover(){
		Vector<GeoItems> allTracksItem = retrieveAllTracksInDB();
		Vector<GeoItems> allPossibleCorruptedTracks = retrievePossibleCorruptedTracks(allTracksItem);

		if (allPossibleCorruptedTracks!=null){

			for (int i=0;i<allPossibleCorruptedTracks.size();i++){
				String tmpUuid = ((TrackItem) allPossibleCorruptedTracks.get(i)).getUuid();
				
				File tmpTrackFile = new File(ApplicationCommonPaths.rootPath + "/Boating/" + tmpUuid + ".dat");
				// Check if the track item have an existent track file
				if(tmpTrackFile.exists()){
					((TrackItem) allPossibleCorruptedTracks.get(i)).setExtras("trackData", tmpTrackFile.toString());
					((TrackItem) allPossibleCorruptedTracks.get(i)).commitOnDb(mContext);
				} else {
					// If no track file was found, then we delete the possible corrupted track
					SkiTrack tmpSkiTrack = new SkiTrack((TrackItem) allPossibleCorruptedTracks.get(i), null, null, false);
					// The saved current-track id under "Boating" is reset to -1 before deletion
					// when it names this track.
					if(isCurrenttrack(tmpSkiTrack.getTrack().dbId)){
						SavedData savedData = new SavedData("Boating");
						savedData.trackID = -1;
						savedData.doSave();
					}
					
					tmpSkiTrack.delete(mContext);
				}
			}
		}
		
	}

	/**
	 * Queries the content provider for rows matching TYPE=3 and builds one TrackItem per row,
	 * keeping only non-temporary ones. It returns null instead of an empty vector, so every caller
	 * must null-check.
	 */
	private Vector<GeoItems> retrieveAllTracksInDB(){
		Vector<GeoItems> allTracksItem = new Vector<GeoItems>();
		Uri myUri = Uri.parse("content://it.brinotor.singleAppMarineLakes.GeoItemsContentProvider");

		String[] queryColumn = 	{ 	"ICON_NAME", 
				"SUB_TYPE",
				"TYPE",
				"_id",
				"NAME",
				"X",
				"Y",
				"EXTENDED_INFOS",
				"UUID",
				"MOD_DATE"
		};

		String selection = "TYPE=3";

		Cursor cursor=null;
		cursor = mContext.getContentResolver().query(myUri, queryColumn, selection, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				try{
				TrackItem tmpTrackItem  = Utils.buildTrackFromCursor(cursor, this);
				if(!tmpTrackItem.temp){
					allTracksItem.add(tmpTrackItem);
				}
			} catch (UnsatisfiedLinkError e) {
				BrinotorApplication.setStackTrace(Utils.getStackTraceFromPrint(e));
				SplashActivity.errorDialogBuilder(this, getString(R.string.nullex));
			} 

			} while (cursor.moveToNext());
		}
		
		if (allTracksItem.isEmpty())
			allTracksItem = null;
		
		return allTracksItem;
	}
	
	/**
	 * Flags a track when its Track object is null or its trackData path ends in exactly
	 * navtrack.dat. For example, …/Boating/navtrack.dat is flagged and …/navtrack42.dat is not. It
	 * returns null when nothing is flagged, or when the input is null.
	 */
	private Vector<GeoItems> retrievePossibleCorruptedTracks(Vector<GeoItems> trackItems){
		
		Vector<GeoItems> possibleCorruptedTracks = new Vector<GeoItems>();
		
		if(trackItems != null){

			for (int i=0;i<trackItems.size();i++){

				// Check if the cause the track was not retrived from cursor
				if(((TrackItem) trackItems.get(i)).getTrack() == null){
					possibleCorruptedTracks.add(trackItems.get(i));
				} else {
					// Retrieve possibly corrupted track file extras from database
					String trackFileExtras = ((TrackItem) trackItems.get(i)).getExtras("trackData");
					// Splitting on "/" leaves the bare file name as the last element, which is
					// compared below.
					String [] splittedPath = trackFileExtras.split("/");


					if(splittedPath.length > 0){						
						String lastPathFile = splittedPath[splittedPath.length-1];
						if(lastPathFile.compareTo("navtrack.dat") == 0){
							possibleCorruptedTracks.add(trackItems.get(i));
						}					
					}
				}
			}
		}
		if (possibleCorruptedTracks.isEmpty())
			possibleCorruptedTracks = null;
		
		return possibleCorruptedTracks;
	}
	
	/**
	 * True when trackId equals the track id saved under "Boating". With a saved id of -1, no
	 * positive id matches.
	 */
	private Boolean isCurrenttrack(int trackId){
		
		Boolean ret = false;
		
		SavedData savedData = new SavedData("Boating");
		int currentTrackId = savedData.trackID; 
		if(trackId == currentTrackId){
			ret = true;
		}
		
		return ret;
	}

	/**
	 * Wrapped in runOnUiThread so it can be called from any thread, including the remote
	 * configuration listeners.
	 */
	private void startNavMainActivity(){

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				progress.setVisibility(View.INVISIBLE);
				LinearLayout lowerSide = (LinearLayout) findViewById(R.id.lower_side_layout);
				lowerSide.setVisibility(View.VISIBLE);
				RelativeLayout agreeLayout = (RelativeLayout) findViewById(R.id.agreeLayout);
				// Navigation waits for the user to tap the agree layout, which is the terms
				// acceptance.
				agreeLayout.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// Record that we've passed this screen
						SharedPreferences.Editor editor = mPreferences.edit();
						editor.putBoolean("initialStart", true);
						editor.commit();

						Intent intent;
						intent = new Intent(SplashActivity.this, MainActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						SettingsData settings = new SettingsData("Boating");
						// When the Google overlay is selected but its activity class cannot be
						// loaded, it falls back to MainActivity. It also sets mNoGoogleClassFound
						// so other code can see the fallback.
						if  (settings.mapOverlayV2 == MapOptionsWorker.MapOverlay.GOOGLE) {
							try {
								intent = new Intent(SplashActivity.this, GoogleMapsMainActivity.class);
						  	} catch (NoClassDefFoundError e) {
								intent = new Intent(SplashActivity.this, MainActivity.class);
						 		BrinotorApplication.mNoGoogleClassFound = true;
						   }
						}
						startActivity(intent);
						// Finishing removes the splash screen from the back stack.
						finish();
					}});
			}});
		
	}


	/**
	 * Normal task results always allow a crash report.
	 */
	private void handleInitializationResult(CallbackAsyncTask.TaskResult result){
		handleInitializationResult(result, true);
	}

	/**
	 * SUCCESS with a network initializes remote configuration, and either listener outcome leads
	 * to startNavMainActivity. Without a network, navigation starts immediately. CANCELED finishes
	 * the activity. Any other result shows the error dialog built from the stored stack trace,
	 * honoring sendReport.
	 */
	private void handleInitializationResult(CallbackAsyncTask.TaskResult result, boolean sendReport){

		switch(result){

		case SUCCESS:

			// if there is connection call the config manager to retrieve the servers url
			if(BrinotorApplication.getConnectionManager().isActiveNetworkConnected()){
				NavRemoteConfigurationManager.OnConfigurationManagerListener confManagerListener = new NavRemoteConfigurationManager.OnConfigurationManagerListener() {

					@Override
					public void onConfigurationParametersReady(HashMap<String, String> configurationParameters) {
						// servers are ready go to next activity
						startNavMainActivity();
					}

					@Override
					public void onConfigurationParametersNotSet(int inStatus, int inErrCode) {
						// error -> launch the application anyway
						startNavMainActivity();
					}
				};
				NavRemoteConfigurationManager.initialize(BrinotorApplication.getAppContext(), confManagerListener);
				
				// If the parameters are already available, navigation starts at once rather than
				// waiting on the listener.
				HashMap<String, String> ret = NavRemoteConfigurationManager.getIstance().getConfigurationParametersIfReady();
				if (ret != null) {
					// servers are ready go to next activity
					startNavMainActivity();
				}
				
				break;
			}


			// start the next activity
			startNavMainActivity();
			break;
		case CANCELED:
			finish();
			break;
		default:
			manageMessageError(null, sendReport);
			break;
		}

	}

	/**
	 * Posts to mHandler, so it works only after checkLicensing has run. The OK button cancels the
	 * dialog and the cancel listener finishes the activity, so both OK and back close the app.
	 */
	private void displayLicensingError(final String errorTitle, final String errorMessage)
	{
		mHandler.post(new Runnable() {
			public void run() {
				if (mLicenseProgressDialog != null) {
					mLicenseProgressDialog.dismiss();
				}
				AlertDialog.Builder noliceboxDialog = new AlertDialog.Builder(SplashActivity.this);
				noliceboxDialog.setTitle(errorTitle)
				.setMessage(errorMessage)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						finish();
					}
				});
				noliceboxDialog.show();
			}
		});

	}

	/**
	 * Dismisses a showing license dialog and lets the checker release its resources before the
	 * activity goes away.
	 */
	@Override
	protected void onDestroy() {
		Log.w("DisclosureActivity","onDestroy()");
		if (mLicenseProgressDialog != null && mLicenseProgressDialog.isShowing()) {
			mLicenseProgressDialog.dismiss();
		}
		if (mChecker != null) {
			mChecker.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Called only when the activity handles orientation changes itself. Unlike onCreate, it sets
	 * the background for both landscape and portrait.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	Utils.setBackground(mSplashLayout, getResources().getDrawable(R.drawable.splash_background_land));
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        	Utils.setBackground(mSplashLayout, getResources().getDrawable(R.drawable.splash_background));
        }
    }


	/**
	 * Public entry, used while reading tracks, that always sends the crash report.
	 */
	public static void errorDialogBuilder(final Activity context, String message){
		
		errorDialogBuilder(context, message, true);
	}

	/**
	 * Shows nothing when the activity is null or finishing, and only logs instead. The dialog
	 * cannot be cancelled, so the OK button is the only way on; it sends the stored trace in an
	 * AsyncTask when sendReport is true, then finishes the activity.
	 */
	private static void errorDialogBuilder(final Activity context, String message, final boolean sendReport){
		if(context != null && !context.isFinishing()){	
			AlertDialog.Builder errorDialog = new AlertDialog.Builder(context);
			errorDialog.setMessage(message);
			errorDialog.setCancelable(false);
			errorDialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {		
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					// Send the crash log in the background, then close the activity
					class CrashLogTask extends AsyncTask<Void, Void, Void> {
						@Override
						protected Void doInBackground(Void... params) {
							if(sendReport)
								// send the stored exception stack trace
								BrinotorApplication.sendCrashLog(null, BrinotorApplication.getStackTrace());
							
							context.finish();													
							return null;
						}
					}
					// launch the above task
					new CrashLogTask().execute();
				}
			});
			errorDialog.show();
		} else {
			Log.e(TAG, "errorDialogBuilder - cannot display dialog on invalid activity");
		}
	}

	
	
	private void manageMessageError(Throwable t){
		manageMessageError(t, true);
	}
	
	
	/**
	 * With a Throwable, its trace is stored and used; without one, the previously stored trace is
	 * read. The message is chosen by substrings, for example a trace containing "No space left on
	 * device" shows no_more_space. When no trace is available at all, the message stays
	 * t.toString(), or empty for null.
	 */
	private void manageMessageError(Throwable t, boolean sendReport){
		String message = "";
		String stacktrace = "";
		if (t != null) {
			stacktrace = Utils.getStackTraceFromPrint(t);
			BrinotorApplication.setStackTrace(stacktrace);
			message = t.toString();
		} else {
			stacktrace = BrinotorApplication.getStackTrace();
		}
		
		if(stacktrace != null){
			if(stacktrace.contains("Basemap dir") ||
					(stacktrace.contains("Error while creating application folders")))
				message = getString(R.string.basemap_issue);
			else if(stacktrace.contains("No space left on device") || 
					(stacktrace.contains("Not enough free space")))
				message = getString(R.string.no_more_space);
			else {
				message = getString(R.string.nullex);
			}
		}
		
		errorDialogBuilder(this, message, sendReport);
	}

	/**
	 * Posted to the UI thread so the dialog can be shown. It reports EXCEPTION without sending a
	 * crash report.
	 */
	@Override
	public void onInitialInstallError() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
			handleInitializationResult(CallbackAsyncTask.TaskResult.EXCEPTION, false);
			}
		});
	}

	/**
	 * Must be implemented by the Application class, because onCreate casts the application context
	 * to it.
	 */
	public interface SplashActivityInterface {
		void onCreateSplashActivityStarted(InitialInstallErrorListener listener);
	}
	
}
