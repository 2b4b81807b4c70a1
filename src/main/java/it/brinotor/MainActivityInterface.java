package it.brinotor;

import android.view.KeyEvent;

import it.brinotor.map.NMainView;

/**
 * What CommonBase needs from the activity hosting the map screen.
 */
public interface MainActivityInterface {
	/** The map view class built by reflection; it needs a public (Context, AttributeSet) constructor. */
	Class<? extends NMainView> getMainViewCls();

	/** The layout CommonBase sets as content view. */
	int getLayoutID();

	/** The activity's own key handling, for keys CommonBase does not consume. */
	boolean superOnKeyDown(int keyCode, KeyEvent event);
}
