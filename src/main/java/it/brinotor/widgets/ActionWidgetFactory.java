package it.brinotor.widgets;

import android.app.Activity;

import it.brinotor.widgets.handset.ActionSheet;
import it.brinotor.widgets.hd.BottomActionSheet;

/** Builds the action sheets of the map screen and their actions. */
public class ActionWidgetFactory {

	private final Activity activity;

	public ActionWidgetFactory(Activity activity) {
		this.activity = activity;
	}

	public ActionSheet.BaseAction createAction(int id, String title) {
		return new BottomActionSheet.HdMenuAction(id, title);
	}

	public ActionSheet.BaseAction createRedAction(int id, String title) {
		return new BottomActionSheet.HdMenuRedAction(id, title);
	}

	/** The sheet opens at the bottom of the screen on the side given by align. */
	public ActionSheet createActionSheet(ActionSheet.BaseAction[] actions, ActionSheet.ActionSheetAlign align) {
		return new BottomActionSheet(activity, actions, align, true);
	}
}
