/*
 * Button with three track states, each setting its own text and background: normal and selected
 * show the start label, and active shows the stop label. The framework's selected flag is mapped
 * onto these states, so isSelected is true for both selected and active, and setSelected moves
 * only between normal and selected. Private helpers add a left icon and center the icon and text
 * together by computing a left padding.
 */
package it.brinotor.widgets;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

import it.brinotor.resources.R;

public class TrackButton extends HelveticaButton {

	public static final int NORMAL   = 0;
	public static final int SELECTED = 1;
	public static final int ACTIVE   = 2;

	/**
	 * Holds NORMAL, SELECTED or ACTIVE once constructed; -1 only until the first setTrackState
	 * call.
	 */
	private int state;

	public TrackButton(Context context) {
		super(context);
		// -1 differs from NORMAL, so the next call passes its change check and applies the normal
		// text and background. At the field default 0 that call would be skipped.
		this.state=-1;
		setTrackState(NORMAL);
	}

	public TrackButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.state=-1;
		setTrackState(NORMAL);
	}

	public TrackButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.state=-1;
		setTrackState(NORMAL);
	}
	
	public int getTrackState() {
		return state;
	}
	
	@Override
	public boolean isSelected(){
		return state==SELECTED||state==ACTIVE;
	}

	@Override
	public void setSelected(boolean selected){
		if (selected)
			setTrackState(SELECTED);
		else
			setTrackState(NORMAL);
	}

	public boolean isActiveHCS() {
		return state==ACTIVE; 
	}

	public void setTrackState(int newstate)  {

		// Repeating the current state does nothing, and a value outside the three constants is
		// stored without changing the look.
		if (state != newstate) {
			state = newstate;
			switch (newstate) {
				case NORMAL:	
					setBackgroundResource(R.drawable.ui_track_button);
					setText(R.string.mainmenu_trackstart);
					break;
				case SELECTED:
					setText(R.string.mainmenu_trackstart);
					setBackgroundResource(R.drawable.ui_track_button_on);
					break;
				case ACTIVE:	
					setText(R.string.mainmenu_trackstop);
					setBackgroundResource(R.drawable.ui_track_button_on_active);
					break;
			}
		}
	}

	//
	// HCS
	//
	private void resetButton() {
		setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
		setGravity(Gravity.CENTER);

		// reset padding
		int buttonPadding = getResources().getDimensionPixelSize(R.dimen.default_mainscreen_menu_button_padding);
		setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
	}

	//
	// HCS
	//
	private void setRedLightIconOn() {
		Drawable icon = getResources().getDrawable(R.drawable.ui_track_ski_red_light_icon);
		setCompoundDrawablesWithIntrinsicBounds(icon,null,null,null);
		int iconTextPadding = getResources().getDimensionPixelSize(R.dimen.ski_track_icon_text_padding);
		setCompoundDrawablePadding(iconTextPadding);
		centerIconWithTextInButton(this, icon,iconTextPadding);
	}

	//
	// HCS
	//
	private void centerIconWithTextInButton(final Button aButton,Drawable aButtonIcon, int aPadding) {
		int availableWidth = aButton.getWidth();
		Paint buttonPaint = aButton.getPaint();
		int buttonTextWidth =  (int) buttonPaint.measureText(aButton.getText().toString());
		int buttonIconWidth = aButtonIcon.getIntrinsicWidth();
		// Half the width left over after icon, gap and text: width 300, icon 40, gap 10 and text
		// 150 give (300-200)/2 = 50. It goes negative when the content is wider than the button.
		int leftPadding = (availableWidth-(buttonIconWidth + aPadding + buttonTextWidth))/2;
		
		aButton.setPadding(leftPadding, getPaddingTop(), getPaddingRight(), getPaddingBottom());
		this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	}
}
