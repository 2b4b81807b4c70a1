package it.brinotor.tutorial;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import it.brinotor.resources.R;

/**
 * The tutorial shown instead of the search while no chart is purchased: how to get charts and
 * use search. Its panel is fitted to the screen size the map passes (WIDTH, HEIGHT).
 */
public class TutorialActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial);
		int width = getIntent().getIntExtra("WIDTH", 0), height = getIntent().getIntExtra("HEIGHT", 0);
		View panel = findViewById(R.id.tutorial_panel);
		if (width > 0 && height > 0)
			panel.getLayoutParams().width = Math.min(width, height) * 9 / 10;
		findViewById(R.id.tutorial_close).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
