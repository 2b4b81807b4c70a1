/*
 * Keeps a three-valued route state on a button, reports it through the view's selected flag, and
 * swaps the background only when the state actually changes.
 */
package it.brinotor.widgets;

import android.content.Context;
import android.util.AttributeSet;

import it.brinotor.resources.R;

/**
 * The route button of the lower menu: NORMAL, SELECTED (a route is in progress) or ACTIVE (a
 * route is being followed), each with its own background.
 */
public class RouteButton extends HelveticaButton {

	public static final int NORMAL   = 0;
	public static final int SELECTED = 1;
	public static final int ACTIVE   = 2;

	/**
	 * Starts at -1, matching no constant, so each constructor's setRouteState(NORMAL) gets past
	 * the equality check and sets the first background.
	 */
	private int state = -1;

	public RouteButton(Context context) {
		super(context);
		setRouteState(NORMAL);
	}

	public RouteButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setRouteState(NORMAL);
	}

	public RouteButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setRouteState(NORMAL);
	}

	@Override
	public boolean isSelected() {
		return state == SELECTED || state == ACTIVE;
	}

	@Override
	public void setSelected(boolean selected) {
		// Maps only to NORMAL or SELECTED: setSelected(true) on an ACTIVE button drops it to
		// SELECTED.
		setRouteState(selected ? SELECTED : NORMAL);
	}

	public boolean isActiveHCS() {
		return state == ACTIVE;
	}

	public void setRouteState(int newState) {
		if (state == newState)
			return;
		state = newState;
		// A value other than the three constants is stored but leaves the current background
		// unchanged.
		switch (newState) {
			case NORMAL:
				setBackgroundResource(R.drawable.ui_route_button);
				break;
			case SELECTED:
				setBackgroundResource(R.drawable.ui_route_button_on);
				break;
			case ACTIVE:
				setBackgroundResource(R.drawable.ui_route_button_on_active);
				break;
		}
	}
}
