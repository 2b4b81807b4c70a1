package it.brinotor.widgets.handset;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import it.brinotor.resources.R;

/**
 * A sheet of action buttons shown as a dialog. Each action inflates its own button layout into
 * the "actions" group; a click dismisses the sheet and reports the action.
 */
public class ActionSheet extends Dialog implements View.OnClickListener {

	public enum ActionSheetAlign { LEFT, CENTER, RIGHT }

	public interface OnActionClickListener {
		void onClick(BaseAction action);
	}

	/** An entry of the sheet: an id for the listener, a title and the layout of its button. */
	public static abstract class BaseAction {
		private final int id;
		private final String title;

		public BaseAction(int id, String title) {
			this.id = id;
			this.title = title;
		}

		public int getId() {
			return id;
		}

		protected abstract int getLayout();
	}

	private OnActionClickListener listener;

	/**
	 * @param cancelable    whether back cancels the sheet
	 * @param alignToBottom shows the sheet at the bottom of the screen, centred
	 */
	public ActionSheet(Context context, BaseAction[] actions, int theme, int layout, boolean cancelable, boolean alignToBottom) {
		super(context, theme);
		setContentView(layout);
		setCancelable(cancelable);
		ViewGroup group = (ViewGroup) findViewById(R.id.actions);
		LayoutInflater inflater = LayoutInflater.from(context);
		for (BaseAction action : actions) {
			Button b = (Button) inflater.inflate(action.getLayout(), group, false);
			b.setText(action.title);
			b.setTag(action);
			b.setOnClickListener(this);
			group.addView(b);
		}
		if (alignToBottom)
			getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	}

	public void setActionListener(OnActionClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		dismiss();
		if (listener != null)
			listener.onClick((BaseAction) v.getTag());
	}

	public void setBottomMargin(View parent, View anchor) {
		setBottomMargin(parent, anchor, 0, 0);
	}

	/** Lifts the sheet so its bottom sits on the anchor's top edge, shifted by the paddings. */
	public void setBottomMargin(View parent, View anchor, int paddingL, int paddingT) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.x = paddingL;
		lp.y = parent.getHeight() - anchor.getTop() + paddingT;
		getWindow().setAttributes(lp);
	}
}
