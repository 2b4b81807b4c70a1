package it.brinotor;

import android.os.Bundle;

import it.brinotor.resources.R;

/** The terms of use, opened from the splash screen's link; Back returns to the splash. */
public class DisclosureActivity extends NavActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.disclosure);
	}
}
