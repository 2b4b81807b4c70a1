package it.brinotor.weather;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

/**
 * The wind forecast's time bar: the progress bar shows the model's hours loading; once they all
 * are, the seek bar picks the hour shown (0 to its max, from the start hour) and the play button
 * steps through the hours.
 */
public class WindBarController implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

	private static final long PLAY_STEP_MS = 700;

	private final LinearLayout mContainer;
	private final ImageButton mPlay;
	private final ProgressBar mProgress;
	private final SeekBar mSeek;
	private final TextView mHour, mDate;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private WindControllerInterface mListener;
	private WindViewController mView;
	private long mStart;
	private boolean mLoaded, mPlaying;

	private final Runnable mStep = new Runnable() {
		@Override
		public void run() {
			if (mSeek.getProgress() < mSeek.getMax()) {
				mSeek.setProgress(mSeek.getProgress() + 1);
				mHandler.postDelayed(this, PLAY_STEP_MS);
			} else {
				setPlaying(false);
			}
		}
	};

	public WindBarController(LinearLayout container, ImageButton play, ProgressBar progress, SeekBar seek, TextView hour, TextView date) {
		mContainer = container;
		mPlay = play;
		mProgress = progress;
		mSeek = seek;
		mHour = hour;
		mDate = date;
		seek.setOnSeekBarChangeListener(this);
		play.setOnClickListener(this);
	}

	public void setWindViewListener(WindControllerInterface listener) {
		mListener = listener;
	}

	/** The forecast starts at the hour of c. */
	public void setTimeAndDate(Calendar c) {
		Calendar h = (Calendar) c.clone();
		h.set(Calendar.MINUTE, 0);
		h.set(Calendar.SECOND, 0);
		h.set(Calendar.MILLISECOND, 0);
		mStart = h.getTimeInMillis();
		showTime();
	}

	/** True once every hour of the model has been loaded. */
	public boolean isLoaded() {
		return mLoaded;
	}

	public void hideSeekBar() {
		setPlaying(false);
		mSeek.setVisibility(View.GONE);
		mPlay.setVisibility(View.GONE);
	}

	public void showSeekBar() {
		mProgress.setVisibility(View.GONE);
		mSeek.setVisibility(View.VISIBLE);
		mPlay.setVisibility(View.VISIBLE);
	}

	void setWindView(WindViewController view) {
		mView = view;
	}

	long getStartTime() {
		return mStart;
	}

	/** The last hour of the forecast. */
	int getLastHour() {
		return mSeek.getMax();
	}

	int getHour() {
		return mSeek.getProgress();
	}

	/** A new model is loading: the bar shows its progress until loadedHours reports them all. */
	void startLoading() {
		mLoaded = false;
		hideSeekBar();
		mProgress.setProgress(0);
		mProgress.setVisibility(View.VISIBLE);
	}

	void loadedHours(int hours) {
		mProgress.setProgress(hours - 1);
		if (hours > getLastHour()) {
			mLoaded = true;
			showSeekBar();
		}
	}

	private void showTime() {
		Date d = new Date(mStart + mSeek.getProgress() * 3600000L);
		mHour.setText(android.text.format.DateFormat.getTimeFormat(mContainer.getContext()).format(d));
		mDate.setText(android.text.format.DateFormat.getMediumDateFormat(mContainer.getContext()).format(d));
	}

	private void setPlaying(boolean playing) {
		mPlaying = playing;
		mHandler.removeCallbacks(mStep);
		mPlay.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
		if (playing)
			mHandler.postDelayed(mStep, PLAY_STEP_MS);
	}

	@Override
	public void onClick(View v) {
		if (!mPlaying && mSeek.getProgress() >= mSeek.getMax())
			mSeek.setProgress(0);
		setPlaying(!mPlaying);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		showTime();
		if (mListener != null) {
			mListener.dismissBaloon();
			mListener.updateData();
		}
		if (mView != null)
			mView.invalidate();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		setPlaying(false);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
