/*
 * Builds a one-screen picker in code, with no layout file: a label naming the quantity and its
 * unit, a number wheel seeded from the shared settings, and an OK button. The boolean read in
 * onCreate decides which setting the wheel edits, its range and the result code. onClick writes
 * the wheel value back into that same setting, saves, and closes.
 */
package it.brinotor.quickInfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import it.brinotor.common.Utils;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

/**
 * Picks the cruising speed (SPEED_OR_CONSUME true) or the fuel consumption per hour (false) on a
 * wheel and saves it; returns 103 for a new speed, 104 for a new consumption.
 */
public class SpeedWheel extends Activity implements View.OnClickListener {

	private static final int SPEED_CHANGED = 103, CONSUMPTION_CHANGED = 104;

	/**
	 * Read once from the intent in onCreate; onClick relies on it to write the same field and
	 * return the matching code.
	 */
	private boolean speed;
	private NumberPicker wheel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SettingsData s = SettingsData.getInstance(this);
		speed = getIntent().getBooleanExtra("SPEED_OR_CONSUME", true);
		TextView label = new TextView(this);
		// A fuelUnits value of 2 shows gallons per hour, and any other value shows litres per
		// hour.
		label.setText(speed ? getString(R.string.rt_cruising_speed, Utils.getSpeedLabelNoSpace(s.distanceUnits))
				: getString(R.string.rt_fuel_consumption, s.fuelUnits == 2 ? "Gl/h" : "L/h"));
		wheel = new NumberPicker(this);
		wheel.setMinValue(1);
		// Speeds range from 1 to 99 and consumptions from 1 to 999.
		wheel.setMaxValue(speed ? 99 : 999);
		// The stored float is rounded to the wheel's int, so 20.4 shows 20 and 20.5 shows 21.
		wheel.setValue(Math.round(speed ? s.cruisingSpeedReal : s.fuelConsumptionReal));
		Button ok = new Button(this);
		ok.setText(R.string.ok);
		ok.setOnClickListener(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(label);
		layout.addView(wheel);
		layout.addView(ok);
		setContentView(layout);
	}

	public void onClick(View v) {
		SettingsData s = SettingsData.getInstance(this);
		if (speed)
			s.cruisingSpeedReal = wheel.getValue();
		else
			s.fuelConsumptionReal = wheel.getValue();
		// Saved before finishing, so the caller already finds the new value when it gets the
		// result code.
		s.doSave();
		setResult(speed ? SPEED_CHANGED : CONSUMPTION_CHANGED);
		finish();
	}
}
