package it.brinotor.hd;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * A dialog that, when translucent, covers the content area of the translucent screens
 * (TranslucentContentManager); otherwise it wraps its content.
 */
public class TranslucentDialog extends Dialog {

	private final boolean mTranslucent;

	public TranslucentDialog(Context context, int theme, boolean translucent) {
		super(context, theme);
		mTranslucent = translucent;
	}

	/** To be called before setContentView. */
	public void setNoTitleFeature() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/** With close set, a touch outside the dialog closes it. */
	public void setCloseAllOnTouchOutside(boolean close) {
		setCanceledOnTouchOutside(close);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mTranslucent && TranslucentContentManager.getTranslucentWidth() > 0)
			getWindow().setLayout(TranslucentContentManager.getTranslucentWidth(), TranslucentContentManager.getTranslucentHeight());
	}
}
