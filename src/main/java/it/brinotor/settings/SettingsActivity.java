/*
 * Binds the settings layout to SettingsData and to a preferences file. The radio groups map a
 * button's position in DISTANCE_IDS or DEPTH_IDS to unit numbers 1 to 3 by index plus one. A depth
 * unit change also converts every stored depth. The UGC checkbox writes its flags straight to the
 * preferences. The account helper's request thread follows onResume and onPause and is destroyed
 * with the activity; its login result refreshes the account line on the UI thread.
 */
package it.brinotor.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import it.brinotor.account.AccountConstants;
import it.brinotor.account.AccountRequests;
import it.brinotor.resources.R;

/**
 * The settings screen: distance and depth units, UGC on or off, and the user account's login.
 * Every change is saved at once; the map screen applies them when it resumes.
 */
public class SettingsActivity extends Activity implements RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener,
		View.OnClickListener {

	private static final String TAG = SettingsActivity.class.getSimpleName();
	private static final String UGC_ON = "UGC_ON";
	/** Set once the user has switched UGC on or off. */
	private static final String UGC_CHOSEN = "UGC_CHOSEN";
	/**
	 * Index i holds the button for unit i+1, matching SettingsData's numbering; onCreate indexes
	 * these arrays with the unit minus one, so it expects units 1 to 3.
	 */
	private static final int[] DISTANCE_IDS = { R.id.settingsKm, R.id.settingsNm, R.id.settingsMi };
	private static final int[] DEPTH_IDS = { R.id.settingsMetres, R.id.settingsFeet, R.id.settingsFathoms };

	private SettingsData mSettings;
	private SharedPreferences mPreferences;
	private AccountRequests mAccount;

	/** With a navigation product bought, UGC turns on unless the user has switched it himself. */
	public static void resetUGCIfNeeded(SharedPreferences preferences) {
		if (!preferences.getBoolean(UGC_CHOSEN, false))
			preferences.edit().putBoolean(UGC_ON, true).commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout);
		mSettings = SettingsData.getInstance(this);
		// This is the same file SettingsData uses for its Boating mode, so the UGC flags sit
		// beside the units.
		mPreferences = getSharedPreferences("BRINOTOR_SETTINGS_Boating", MODE_PRIVATE);
		RadioGroup distance = (RadioGroup) findViewById(R.id.settingsDistanceUnits), depth = (RadioGroup) findViewById(R.id.settingsDepthUnits);
		// The buttons are checked before the listeners are set, so these initial checks do not
		// trigger a save or a depth conversion.
		distance.check(DISTANCE_IDS[mSettings.distanceUnits - 1]);
		depth.check(DEPTH_IDS[mSettings.depthUnits - 1]);
		distance.setOnCheckedChangeListener(this);
		depth.setOnCheckedChangeListener(this);
		CheckBox ugc = (CheckBox) findViewById(R.id.settingsUgc);
		ugc.setChecked(mPreferences.getBoolean(UGC_ON, false));
		ugc.setOnCheckedChangeListener(this);
		findViewById(R.id.settingsLogin).setOnClickListener(this);
		mAccount = new AccountRequests(this, TAG);
		mAccount.setResultListener(new AccountRequests.LoginResultListenerInterface() {
			@Override
			public void getLoginResult(int loginResult) {
				// The view update is posted to the UI thread, because views may only be touched
				// there.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showAccount();
					}
				});
			}
		});
		showAccount();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The requests thread runs only while the screen is in front; onPause stops it.
		mAccount.startRequestsThread();
	}

	@Override
	protected void onPause() {
		mAccount.stopRequestsThread();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mAccount.destroy();
		super.onDestroy();
	}

	private void showAccount() {
		((TextView) findViewById(R.id.settingsAccount)).setText(AccountRequests.isUserRegistered()
				? getString(R.string.settings_logged_in, AccountConstants.getUsername()) : getString(R.string.settings_not_logged_in));
	}

	/** A new depth unit converts the depths kept in the old one. */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group.getId() == R.id.settingsDistanceUnits) {
			mSettings.distanceUnits = indexOf(DISTANCE_IDS, checkedId) + 1;
		} else {
			// Example: a safety depth of 3 m switched to feet becomes 3 × 1 / 0.3048 ≈ 9.84.
			int from = mSettings.depthUnits, to = indexOf(DEPTH_IDS, checkedId) + 1;
			mSettings.safetyDepthsV2 = SettingsData.doDepthConversion(mSettings.safetyDepthsV2, from, to);
			mSettings.shallowArea = SettingsData.doDepthConversion(mSettings.shallowArea, from, to);
			// The value 255 means all contours and is kept as it is; converted to feet it would
			// become about 836.6, an ordinary depth.
			if (mSettings.depthContours != 255)
				mSettings.depthContours = SettingsData.doDepthConversion(mSettings.depthContours, from, to);
			// waterLevel is an int, so the result is rounded: 1 m becomes 3.28 ft, stored as 3.
			mSettings.waterLevel = Math.round(SettingsData.doDepthConversion(mSettings.waterLevel, from, to));
			mSettings.fishingRangeLow = SettingsData.doDepthConversion(mSettings.fishingRangeLow, from, to);
			mSettings.fishingRangeHigh = SettingsData.doDepthConversion(mSettings.fishingRangeHigh, from, to);
			// Set last, because the conversions above need the old unit in from.
			mSettings.depthUnits = to;
		}
		mSettings.doSave();
	}

	private static int indexOf(int[] ids, int id) {
		for (int i = 0; i < ids.length; i++)
			if (ids[i] == id)
				return i;
		// An unknown id falls back to index 0, which is unit 1.
		return 0;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		// UGC_CHOSEN is set too, so resetUGCIfNeeded no longer turns UGC back on.
		mPreferences.edit().putBoolean(UGC_ON, checked).putBoolean(UGC_CHOSEN, true).commit();
	}

	@Override
	public void onClick(View v) {
		DisplayMetrics m = getResources().getDisplayMetrics();
		// The dialog takes 90% of the screen width and two thirds of its height.
		mAccount.showBrinotorAccountDialogWithSize(m.widthPixels * 9 / 10, m.heightPixels * 2 / 3);
	}
}
