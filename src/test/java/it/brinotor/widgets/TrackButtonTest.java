/*
 * Checks TrackButton's text, background drawable and selection as it moves between NORMAL, ACTIVE
 * and SELECTED. The button is built directly on the application context, with no activity.
 */
package it.brinotor.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import it.brinotor.resources.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrackButtonTest {

	private static int background(TrackButton b) {
		// The shadow drawable gives the resource id it was created from, so backgrounds compare by
		// id.
		return shadowOf(b.getBackground()).getCreatedFromResId();
	}

	@Test
	public void statesSetTextBackgroundAndSelection() {
		TrackButton b = new TrackButton(RuntimeEnvironment.getApplication());
		assertEquals(TrackButton.NORMAL, b.getTrackState());
		assertEquals("Start track", b.getText().toString());
		assertEquals(R.drawable.ui_track_button, background(b));
		assertFalse(b.isSelected());

		// ACTIVE also marks the button selected and reports isActiveHCS.
		b.setTrackState(TrackButton.ACTIVE);
		assertEquals("Stop track", b.getText().toString());
		assertEquals(R.drawable.ui_track_button_on_active, background(b));
		assertTrue(b.isSelected());
		assertTrue(b.isActiveHCS());

		// Selecting while ACTIVE moves to SELECTED, which restores the Start text and clears
		// isActiveHCS.
		b.setSelected(true);
		assertEquals(TrackButton.SELECTED, b.getTrackState());
		assertEquals("Start track", b.getText().toString());
		assertEquals(R.drawable.ui_track_button_on, background(b));
		assertFalse(b.isActiveHCS());

		// Deselecting returns to NORMAL and its plain background.
		b.setSelected(false);
		assertEquals(TrackButton.NORMAL, b.getTrackState());
		assertEquals(R.drawable.ui_track_button, background(b));
	}
}
