/*
 * A RadioGroup fixed to horizontal orientation that, once inflated from XML, gives each child
 * button an equal share of the group's width.
 */
package it.brinotor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * A segmented control: a horizontal RadioGroup whose buttons share its width equally.
 */
public class SegmentController extends RadioGroup {

	public SegmentController(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public SegmentController(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// A width of 0 with weight 1 makes every child take the same share of the free width, so
		// three buttons each get a third. This runs once after inflation, so buttons added in code
		// later keep their own layout params.
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setLayoutParams(new RadioGroup.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
	}
}
