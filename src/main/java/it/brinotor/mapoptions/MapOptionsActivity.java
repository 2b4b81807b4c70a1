/*
 * Whether the depth controls are offered is decided once, when the layout is chosen, and onCreate
 * wires only what that layout holds. Picking an overlay saves it at once, then either hands over
 * to the other options class or resets the overlay in place. Apply reads each field back, keeping
 * the stored value where a field holds no number, then saves, sends the parameters and redraws.
 * Done and the back key both leave through done().
 */
package it.brinotor.mapoptions;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import it.brinotor.CommonBase;
import it.brinotor.GoogleMapsMainActivity;
import it.brinotor.MainActivity;
import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.common.Utils;
import it.brinotor.mapoptions.MapOptionsWorker.MapOverlay;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.navinapp.ProductDetailsActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

/**
 * The map options: the map with the overlay choice and, when the map options product is bought
 * or on trial (and the chart is not S57), the depth settings, which are saved and sent to the
 * engine as the map screen sends them. Otherwise a button opens the product. Done (or back)
 * returns to the map screen of the chosen overlay.
 */
public class MapOptionsActivity extends MainActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

	/** The overlay buttons, at the index of their overlay code. */
	private static final int[] OVERLAY_IDS = { R.id.mapOptionsNone, R.id.mapOptionsBing, R.id.mapOptionsTerrain, R.id.mapOptionsGoogle };

	/**
	 * Filled in by getLayoutID, so the layout chosen and the controls wired in onCreate rest on
	 * one reading of the purchase state.
	 */
	private boolean mAdvanced;

	/** As CommonBase.sendMapParameters decides whether the advanced overlays are allowed. */
	private static boolean isAdvancedAllowed(SettingsData sd) {
		InAppProductsManager products = InAppProductsManager.getInstance();
		boolean trial = BackedupCountersManager.getInstance().isTrialActiveForFeature(0);
		// Allowed unless a products manager exists and either the product is unbought with no
		// trial for feature 0, or the chart is S57: bought and not S57 gives true, unbought with a
		// trial and not S57 gives true, S57 gives false, and no products manager gives true.
		return !(products != null && ((!products.isProductPurchased(InAppProductsManager.getMapOptionStoreID()) && !trial) || sd.selectedMap.isS57Mode()));
	}

	@Override
	public int getLayoutID() {
		mAdvanced = isAdvancedAllowed(SettingsData.getInstance(this));
		if (Utils.isHDonTablet(this))
			return mAdvanced ? R.layout.map_options_hd_advanced_layout : R.layout.map_options_hd_layout;
		return mAdvanced ? R.layout.map_options_advanced_layout : R.layout.map_options_layout;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SettingsData sd = SettingsData.getInstance(this);
		RadioGroup overlays = (RadioGroup) findViewById(R.id.mapOptionsOverlay);
		// The overlay code must lie in 0 to 3, since it indexes OVERLAY_IDS directly.
		overlays.check(OVERLAY_IDS[sd.mapOverlayV2.getOverlayCode()]);
		overlays.setOnCheckedChangeListener(this);
		findViewById(R.id.mapOptionsDone).setOnClickListener(this);
		View advanced = findViewById(R.id.mapOptionsAdvanced);
		// The product button shows only when the depth controls are withheld and the chart is not
		// S57, as on S57 they stay withheld whatever is bought.
		advanced.setVisibility(mAdvanced || sd.selectedMap.isS57Mode() ? View.GONE : View.VISIBLE);
		advanced.setOnClickListener(this);
		// The basic layouts hold none of the depth fields, so nothing below may run for them.
		if (!mAdvanced)
			return;
		((TextView) findViewById(R.id.mapOptionsDepthUnits)).setText(getString(R.string.mapoptions_depth_units, SettingsData.getShortDepthUnits(sd.depthUnits)));
		setValue(R.id.mapOptionsSafetyDepth, sd.safetyDepthsV2);
		setValue(R.id.mapOptionsShallowArea, sd.shallowArea);
		setValue(R.id.mapOptionsDepthContours, sd.depthContours);
		setValue(R.id.mapOptionsWaterLevel, sd.waterLevel);
		setValue(R.id.mapOptionsFishingLow, sd.fishingRangeLow);
		setValue(R.id.mapOptionsFishingHigh, sd.fishingRangeHigh);
		((CheckBox) findViewById(R.id.mapOptionsFishingMode)).setChecked(sd.fishingMode);
		((CheckBox) findViewById(R.id.mapOptionsSeabedAreas)).setChecked(sd.seabedAreas);
		((CheckBox) findViewById(R.id.mapOptionsEasyView)).setChecked(sd.easyView);
		findViewById(R.id.mapOptionsApply).setOnClickListener(this);
	}

	private void setValue(int id, float value) {
		((EditText) findViewById(id)).setText(value == (int) value ? String.valueOf((int) value) : String.valueOf(value));
	}

	/** The number in the field, or old when it holds none. */
	private float value(int id, float old) {
		try {
			// An empty or non-numeric field throws NumberFormatException, caught below.
			return Float.parseFloat(((EditText) findViewById(id)).getText().toString().trim());
		} catch (NumberFormatException e) {
			return old;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		SettingsData sd = SettingsData.getInstance(this);
		// A checkedId matching no button leaves the overlay as it was, though it is still saved.
		for (int code = 0; code < OVERLAY_IDS.length; code++)
			if (OVERLAY_IDS[code] == checkedId)
				sd.mapOverlayV2 = MapOverlay.fromCode(code);
		sd.doSave();
		// Each class compares with its own class, so choosing GOOGLE here starts
		// GoogleMapsMapOptionsActivity and finishes this one, while choosing another overlay there
		// comes back to MapOptionsActivity.
		Class<?> screen = sd.mapOverlayV2 == MapOverlay.GOOGLE ? GoogleMapsMapOptionsActivity.class : MapOptionsActivity.class;
		if (screen != getClass()) {
			startActivity(new Intent(this, screen));
			finish();
			return;
		}
		// Same class: the map stays and only its overlay, logo and transparency are refreshed.
		mCommonBase.setupOverlayAndLogo(sd);
		mCommonBase.getMapView().autoTransparentSet();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mapOptionsApply:
			SettingsData sd = SettingsData.getInstance(this);
			sd.safetyDepthsV2 = value(R.id.mapOptionsSafetyDepth, sd.safetyDepthsV2);
			sd.shallowArea = value(R.id.mapOptionsShallowArea, sd.shallowArea);
			sd.depthContours = value(R.id.mapOptionsDepthContours, sd.depthContours);
			// The water level is kept whole: 2.6 is stored as 3.
			sd.waterLevel = Math.round(value(R.id.mapOptionsWaterLevel, sd.waterLevel));
			sd.fishingRangeLow = value(R.id.mapOptionsFishingLow, sd.fishingRangeLow);
			sd.fishingRangeHigh = value(R.id.mapOptionsFishingHigh, sd.fishingRangeHigh);
			sd.fishingMode = ((CheckBox) findViewById(R.id.mapOptionsFishingMode)).isChecked();
			sd.seabedAreas = ((CheckBox) findViewById(R.id.mapOptionsSeabedAreas)).isChecked();
			sd.easyView = ((CheckBox) findViewById(R.id.mapOptionsEasyView)).isChecked();
			// Saved first, then sent to the engine and the map redrawn, so the new depths show at
			// once.
			sd.doSave();
			mCommonBase.sendMapParameters();
			mCommonBase.getMainView().refreshMap();
			break;
		case R.id.mapOptionsAdvanced:
			startActivityForResult(new Intent(this, ProductDetailsActivity.class).putExtra("STORE_ID", InAppProductsManager.getMapOptionStoreID()),
					CommonBase.START_ADVANCED_MAP_OPTIONS);
			break;
		case R.id.mapOptionsDone:
			done();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(keyCode, event);
		done();
		return true;
	}

	/** Back to the map screen of the chosen overlay. */
	private void done() {
		boolean google = SettingsData.getInstance(this).mapOverlayV2 == MapOverlay.GOOGLE;
		// CLEAR_TOP with SINGLE_TOP brings back a map screen already in the task, clearing what
		// lies above it, instead of stacking a second one.
		startActivity(new Intent(this, google ? GoogleMapsMainActivity.class : MainActivity.class).addFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		finish();
	}
}
