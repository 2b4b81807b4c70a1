/*
 * A Button subclass whose three constructors only pass their arguments on to Button, so it behaves
 * exactly as a Button.
 */
package it.brinotor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The button class of the app's menus.
 */
public class HelveticaButton extends Button {

	public HelveticaButton(Context context) {
		super(context);
	}

	public HelveticaButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HelveticaButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
