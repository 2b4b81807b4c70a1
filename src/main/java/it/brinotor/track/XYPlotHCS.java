package it.brinotor.track;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.androidplot.util.ValPixConverter;
import com.androidplot.xy.XYPlot;

import java.util.Locale;

/**
 * An XYPlot whose samples can be picked by touch in playback: a cursor line marks the picked
 * sample, with its value when asked, and the speed plot tells its listener the sample's time.
 */
public class XYPlotHCS extends XYPlot {

	/** Hears the time (ms) of the sample picked on the plot. */
	public interface SampleChangedListener {
		void onSampleChanged(long sample);
	}

	private final Paint mCursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private SampleChangedListener mListener;
	private boolean mPlayback, mSpeed = true, mShowValue;
	private Number[] mValues, mTimes;
	private int mDecimals;
	private int mSelected = -1;

	public XYPlotHCS(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		mCursorPaint.setStrokeWidth(2 * density);
		mCursorPaint.setTextSize(12 * density);
	}

	public void setListener(SampleChangedListener listener) {
		mListener = listener;
	}

	public void setIsPlayback(boolean playback) {
		mPlayback = playback;
	}

	/** Only the speed plot reports picked samples, so a touch sent to both plots reports once. */
	public void setIsSpeed(boolean speed) {
		mSpeed = speed;
	}

	public void setShouldShowPunctualValue(boolean show) {
		mShowValue = show;
	}

	/** Colour of the cursor and its value. */
	public void setColor(int color) {
		mCursorPaint.setColor(color);
	}

	/** The drawn samples (values at times in ms); the picked value is shown with the given decimals. */
	public void setCurrentSamples(Number[] values, Number[] times, int decimals) {
		mValues = values;
		mTimes = times;
		mDecimals = decimals;
		if (mSelected >= times.length)
			mSelected = -1;
	}

	/** Drops the picture drawn for the old size and draws again. */
	public void invalidateOldDraw() {
		redraw();
	}

	/** Picks the last sample not after the touched time; ev is in window coordinates, as the activity gets it (selector, the plots' switch, plays no part). */
	public void touched(MotionEvent ev, View selector) {
		RectF grid = getGraphWidget().getGridRect();
		if (!mPlayback || mTimes == null || mTimes.length == 0 || grid == null || getCalculatedMinX() == null)
			return;
		int[] loc = new int[2];
		getLocationInWindow(loc);
		double t = ValPixConverter.pixToVal(ev.getX() - loc[0] - grid.left, getCalculatedMinX().doubleValue(),
				getCalculatedMaxX().doubleValue(), grid.width(), false);
		int i = 0;
		while (i < mTimes.length - 1 && mTimes[i + 1].doubleValue() <= t)
			i++;
		mSelected = i;
		invalidate();
		if (mSpeed && mListener != null)
			mListener.onSampleChanged(mTimes[i].longValue());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		RectF grid = getGraphWidget().getGridRect();
		if (!mPlayback || mSelected < 0 || grid == null || getCalculatedMinX() == null)
			return;
		float x = grid.left + ValPixConverter.valToPix(mTimes[mSelected].doubleValue(), getCalculatedMinX().doubleValue(),
				getCalculatedMaxX().doubleValue(), grid.width(), false);
		canvas.drawLine(x, grid.top, x, grid.bottom, mCursorPaint);
		if (mShowValue && mValues != null && mSelected < mValues.length)
			canvas.drawText(String.format(Locale.US, "%." + mDecimals + "f", mValues[mSelected].doubleValue()), x + 4,
					grid.top + mCursorPaint.getTextSize(), mCursorPaint);
	}
}
