package it.brinotor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A button group of the map screen that moves its content down by the height of the route
 * navigation console while the console is shown.
 */
public class HCSRelativeLayout extends RelativeLayout {

	public HCSRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Pads the group's top by the console height in pixels; 0 restores it. */
	public void setRouteConsoleLayout(int consoleHeight) {
		setPadding(getPaddingLeft(), consoleHeight, getPaddingRight(), getPaddingBottom());
	}
}
