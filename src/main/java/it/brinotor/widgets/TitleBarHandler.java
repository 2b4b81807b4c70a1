package it.brinotor.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import it.brinotor.resources.R;

/**
 * Fills the title bar (inflited_titlebar with titleBackButton and titleText) of a window's
 * layout. Call closeHandler when done: it centres the title once the bar is laid out.
 */
public class TitleBarHandler {

	private ViewGroup bar;

	private TitleBarHandler(ViewGroup bar) {
		this.bar = bar;
	}

	/** Returns null when the activity's layout has no title bar. */
	public static TitleBarHandler createHandler(Activity activity) {
		return create(activity.getWindow());
	}

	/** Returns null when the dialog's layout has no title bar. */
	public static TitleBarHandler createHandler(Dialog dialog) {
		return create(dialog.getWindow());
	}

	private static TitleBarHandler create(Window window) {
		View bar = window.findViewById(R.id.inflited_titlebar);
		return bar instanceof ViewGroup ? new TitleBarHandler((ViewGroup) bar) : null;
	}

	public void setBackButton(String text, View.OnClickListener listener) {
		Button back = (Button) bar.findViewById(R.id.titleBackButton);
		back.setText(text);
		back.setOnClickListener(listener);
		back.setVisibility(View.VISIBLE);
	}

	public void setBackButton(int textId, View.OnClickListener listener) {
		setBackButton(bar.getContext().getString(textId), listener);
	}

	public void setTitle(int textId) {
		TextView title = (TextView) bar.findViewById(R.id.titleText);
		title.setText(textId);
		title.setVisibility(View.VISIBLE);
	}

	/** Puts a custom view in place of the title text. */
	public void setTitle(View view) {
		View title = bar.findViewById(R.id.titleText);
		int index = bar.indexOfChild(title);
		bar.removeView(title);
		view.setLayoutParams(title.getLayoutParams());
		view.setId(R.id.titleText);
		bar.addView(view, index);
	}

	public void closeHandler() {
		bar.post(new OnPostRunnable(bar));
		bar = null;
	}

	/**
	 * Run once the bar is laid out: pads the title on the side away from the back button by the
	 * button's width, so the title stays centred in the bar.
	 */
	public static class OnPostRunnable implements Runnable {
		private final ViewGroup bar;

		public OnPostRunnable(ViewGroup bar) {
			this.bar = bar;
		}

		@Override
		public void run() {
			View back = bar.findViewById(R.id.titleBackButton);
			View title = bar.findViewById(R.id.titleText);
			if (back == null || title == null)
				return;
			int w = back.getVisibility() == View.GONE ? 0 : back.getWidth();
			title.setPadding(title.getPaddingLeft(), title.getPaddingTop(), w, title.getPaddingBottom());
		}
	}
}
