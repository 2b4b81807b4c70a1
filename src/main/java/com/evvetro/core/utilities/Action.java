package com.evvetro.core.utilities;

/** A menu entry offered by CoreActivity.onCreateMenu; its id is handed back to onMenuOptionChosen. */
public class Action {

	public final Enum<?> id;
	public final int titleRes;
	public final int iconRes;

	public Action(Enum<?> id, int titleRes, int iconRes) {
		this.id = id;
		this.titleRes = titleRes;
		this.iconRes = iconRes;
	}
}
