/*
 * Robolectric tests of how the map screen answers the sight, wind and pin intents and the
 * "handle_attention" broadcast. Each intent is delivered by openWith() as a new intent to a map
 * screen already open, as when the app is started again. The view lookups and the centre check
 * come from MapScreenTest, and X, Y give one point in engine map units for the wind and pin tests.
 */
package it.brinotor.map;

import static it.brinotor.map.MapScreenTest.assertCentre;
import static it.brinotor.map.MapScreenTest.extents;
import static it.brinotor.map.MapScreenTest.find;
import static it.brinotor.map.MapScreenTest.main;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import it.brinotor.CommonBase;
import it.brinotor.TestApp;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.weather.WindViewController;

/** The map screen's sight, wind and tide/current pin intents, and the water-level popup. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MapOverlaysTest {

	private static final int X = 1000000, Y = 5000000;

	/** Opens the map screen and hands it the intent, as a second start of it does. */
	private static Activity openWith(Intent intent) throws Exception {
		ActivityController<? extends Activity> map = TestApp.openMap();
		// newIntent delivers the intent to the screen already open, and the idle lets its handling
		// finish.
		map.newIntent(intent);
		TestApp.idle(200);
		return map.get();
	}

	@Test
	public void sightIntentOpensTheCrosshairWithSearchAndSave() throws Exception {
		Activity a = openWith(new Intent(CommonBase.SIGHT_ACTION));
		// The sight view shows the search and confirm buttons and hides the ordinary search
		// button.
		assertTrue(a.findViewById(R.id.myInfoSearch).isShown());
		assertTrue(a.findViewById(R.id.confirmButton).isShown());
		assertEquals(View.GONE, a.findViewById(R.id.searchButton).getVisibility());
	}

	@Test
	public void windIntentOpensTheWindLayerAtThePlace() throws Exception {
		// The wind intent carries the place as a Bundle under "xy" with x, y and name.
		Bundle xy = new Bundle();
		xy.putInt("x", X);
		xy.putInt("y", Y);
		xy.putString("name", "Portofino");
		Activity a = openWith(new Intent(CommonBase.WIND_ACTION).putExtra("xy", xy));
		assertEquals(View.VISIBLE, find(main(a), WindViewController.class).getVisibility());
		assertEquals("Portofino", ((TextView) a.findViewById(R.id.MyWindContainerPlaceName)).getText().toString());
		assertCentre(extents(a), new Point(X, Y));
		// The wind layer opens at 809 m a pixel, compared to within 1e-9.
		assertEquals(809.0, extents(a).metersPerPixel, 1e-9);
	}

	@Test
	public void pinIntentShowsTheStationAtItsPlace() throws Exception {
		// The pin intent carries type, position and the point as plain extras.
		Activity a = openWith(new Intent(CommonBase.PIN_ACTION).putExtra("type", 0).putExtra("position", 7).putExtra("x", X).putExtra("y", Y));
		assertEquals(a.getString(R.string.selectpin), ShadowToast.getTextOfLatestToast());
		// Showing the pin puts the overlay in single-app mode, centres on the point and hides the
		// lower menu.
		assertTrue(main(a).getOverlayView().isSingleAppEnabled());
		assertCentre(extents(a), new Point(X, Y));
		assertEquals(View.GONE, a.findViewById(R.id.lowerMenu).getVisibility());
	}

	@Test
	public void waterLevelPopupShowsOnItsBroadcast() throws Exception {
		Activity a = TestApp.openMap().get();
		SettingsData s = SettingsData.getInstance(a);
		// Water level 3 is saved first, since the popup text must end with " 3 " and the short
		// name of the saved depth unit.
		s.waterLevel = 3;
		s.doSave();
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(a.getApplicationContext());
		// One broadcast asks to show the attention state and a second carries no extra; the
		// attention button must be shown after 100 ms.
		lbm.sendBroadcast(new Intent("handle_attention").putExtra(CommonBase.ATTENTION_SHOW_KEY, true));
		lbm.sendBroadcast(new Intent("handle_attention"));
		TestApp.idle(100);
		assertTrue(a.findViewById(R.id.attentionButton).isShown());
		// The popup is looked for after a further 1300 ms.
		TestApp.idle(1300);
		TextView text = popupText();
		assertNotNull("popup shown", text);
		assertTrue(text.getText().toString(), text.getText().toString().endsWith(" 3 " + SettingsData.getShortDepthUnits(s.depthUnits)));
	}

	/** The attention popup's text in the windows on screen. */
	private static TextView popupText() {
		WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
		// Every window root is searched and not only the activity's tree, since the popup may sit
		// in a window of its own; only a shown text view counts.
		for (String name : wm.getViewRootNames()) {
			View t = wm.getRootView(name).findViewById(R.id.popup_attention_text);
			if (t != null && t.isShown())
				return (TextView) t;
		}
		return null;
	}
}
