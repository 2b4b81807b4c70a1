/*
 * Shows the place passed in the intent with its name editable and its position read-only. Save
 * writes it back through MyInfosManager at its index, or appends it when the index is not in the
 * list. Delete removes that index. Either button sets a result and closes the screen.
 */
package it.brinotor.myinfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import it.brinotor.resources.R;

/**
 * Names and saves a place ("descriptor"); "location" is its index among the saved places, -2 for
 * a new one. Saving answers 16382 (place added), deleting RESULT_OK.
 */
public class MyInfoEditActivity extends Activity implements View.OnClickListener {

	public static final int RESULT_PLACE_SAVED = 16382;

	private MyInfoDescriptor descriptor;
	private int location;
	private EditText name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myinfo_edit);
		descriptor = (MyInfoDescriptor) getIntent().getSerializableExtra("descriptor");
		location = getIntent().getIntExtra("location", -2);
		name = (EditText) findViewById(R.id.myinfo_name);
		name.setText(descriptor.name);
		((TextView) findViewById(R.id.myinfo_position)).setText(descriptor.position);
		findViewById(R.id.myinfo_save).setOnClickListener(this);
		View delete = findViewById(R.id.myinfo_delete);
		// Delete shows only for a stored place. A new one has no index to remove: it arrives as
		// -2, which is also the default when the extra is missing.
		delete.setVisibility(location >= 0 ? View.VISIBLE : View.GONE);
		delete.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		MyInfosManager manager = new MyInfosManager(this);
		if (v.getId() == R.id.myinfo_save) {
			String n = name.getText().toString().trim();
			// A blank or spaces-only entry keeps the descriptor's current name rather than saving
			// an empty one.
			if (n.length() > 0)
				descriptor.name = n;
			manager.setLocation(location, descriptor);
			setResult(RESULT_PLACE_SAVED);
		} else {
			manager.removeLocation(location);
			setResult(RESULT_OK);
		}
		finish();
	}
}
