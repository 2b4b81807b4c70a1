package it.brinotor.enm.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import it.brinotor.enm.NavigationDataDialogsListener;
import it.brinotor.map.RouteNavigationData;

/**
 * A navigation data dialog: the subclass layout in a dialog, its values refreshed every second
 * from the data while it is showing, and one settings dialog (childDialog) at a time.
 */
abstract class NavigationDataBaseDialog<C extends Dialog> {

	private static final long REFRESH_MS = 1000;

	C childDialog;
	Context context;
	int currentRouteId;
	NavigationDataDialogsListener navDataDialogsListener;
	/** The data shown. */
	RouteNavigationData data;
	View view;
	private final Dialog dialog;
	private final Runnable refresh = new Runnable() {
		public void run() {
			if (dialog.isShowing()) {
				updateValues();
				view.postDelayed(this, REFRESH_MS);
			}
		}
	};

	NavigationDataBaseDialog(RouteNavigationData data, Context context, NavigationDataDialogsListener listener) {
		this.context = context;
		this.data = data;
		currentRouteId = data.getRouteId();
		navDataDialogsListener = listener;
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		view = LayoutInflater.from(context).inflate(getLayoutId(), null);
		dialog.setContentView(view);
		initDialog();
	}

	abstract int getLayoutId();

	/** Fills the layout's values from the data. */
	abstract void updateValues();

	/** Starts the refresh each time the dialog shows. */
	void initDialog() {
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface d) {
				view.removeCallbacks(refresh);
				refresh.run();
			}
		});
	}

	public Dialog getDialog() {
		return dialog;
	}

	public void show() {
		dialog.show();
	}

	/** Radio buttons with these labels, ids 1, 2…, the one with id checked checked. */
	static RadioGroup choices(Context context, int checked, int... labels) {
		RadioGroup group = new RadioGroup(context);
		for (int i = 0; i < labels.length; i++) {
			RadioButton b = new RadioButton(context);
			b.setId(i + 1);
			b.setText(labels[i]);
			group.addView(b);
		}
		group.check(checked);
		return group;
	}

	/** Hides parent while child shows, and shows it again when child goes. */
	static void hideWhileShown(Dialog child, final Dialog parent) {
		child.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface d) {
				parent.hide();
			}
		});
		child.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				parent.show();
			}
		});
	}
}
