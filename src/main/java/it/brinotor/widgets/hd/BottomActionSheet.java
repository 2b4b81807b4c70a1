/*
 * Dialog action sheet that places itself just above an anchor view inside a parent view and
 * follows the anchor when its layout moves. setBottomMargin stores the parent, anchor and
 * paddings, sizes a bottom spacer so the sheet ends at the anchor's top, sets side margins from
 * the alignment, and registers a layout-change listener on the anchor. onDetachedFromWindow
 * removes that listener and drops the stored views. The listener is built at run time through
 * reflection and a dynamic proxy, and the layout-change path stays off when its interface cannot
 * be loaded.
 */
package it.brinotor.widgets.hd;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import it.brinotor.resources.R;
import it.brinotor.widgets.handset.ActionSheet;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class BottomActionSheet extends ActionSheet {

	private int paddingT;
	private int paddingL;
	private ActionSheetAlign align;
	private View mParent = null;
	private View mAnchor = null;
	/**
	 * Stays null when the interface lookup fails, and every use of the proxy checks it first.
	 */
	private Class<? extends Object> onLayoutChangeListener;
	private Object proxyObj;

	private void initOnLayoutChangeListener() {
		try {
			onLayoutChangeListener = Class.forName("android.view.View$OnLayoutChangeListener");
			proxyObj = Proxy.newProxyInstance(View.class.getClassLoader(), 
					new Class[] {onLayoutChangeListener},
					new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					String methodName = method.getName();
					// onLayoutChange gets nine arguments: the view, the new left, top, right and
					// bottom, then the old four. Index 2 is therefore the new top and index 6 the
					// old top, so only a vertical move of the anchor triggers a refresh.
					if (methodName.equals("onLayoutChange") && args.length == 9) {
						int top = (Integer)args[2];
						int oldTop = (Integer)args[6];
						if (top != oldTop) {
							refreshBottomMargin(paddingL, paddingT);
						}
					} else if (methodName.equals("equals") && args.length == 1) {
						// Identity equality lets removeOnLayoutChangeListener find the same proxy
						// instance that was added.
						return proxy == args[0] ? true : false;
					} else if (methodName.equals("toString")) {
						// This super is the anonymous handler's Object.toString, not the sheet's.
						return super.toString();
					}
					return null;
				}
			});
		} catch (Exception e) {
			onLayoutChangeListener = null;
		}
	}

	public BottomActionSheet(Context context, BaseAction[] actions, ActionSheetAlign align) {
		// getLayoutForAlign has to be static because it runs inside the super call, before the
		// instance exists.
		super(context, actions, R.style.ActionSheet_Transparent, getLayoutForAlign(align), false, false);
		this.align = align;
		this.getWindow().setGravity(Gravity.RIGHT | Gravity.BOTTOM);
		setCanceledOnTouchOutside(true);
		initOnLayoutChangeListener();
	}

	public BottomActionSheet(Context context, BaseAction[] actions, ActionSheetAlign align, boolean alignToBottom) {
		super(context, actions, R.style.ActionSheet_Transparent, getLayoutForAlign(align), false, false);
		this.align = align;

		int alignment = Gravity.CENTER_HORIZONTAL;
		if (align == ActionSheetAlign.RIGHT) {
			alignment = Gravity.RIGHT;
		} else if (align == ActionSheetAlign.LEFT) {
			alignment = Gravity.LEFT;
		}

		// Without alignToBottom the window keeps its default gravity.
		if (alignToBottom) {
			this.getWindow().setGravity(Gravity.BOTTOM | alignment);
		}
		
		setCanceledOnTouchOutside(true);	
		initOnLayoutChangeListener();
	}

	@Override
	public void onDetachedFromWindow() {
		if (mAnchor != null && onLayoutChangeListener != null) {
			if (mAnchor != null && onLayoutChangeListener != null) {
				try {
					Method m = View.class.getMethod("removeOnLayoutChangeListener", onLayoutChangeListener);
					m.invoke(mAnchor, onLayoutChangeListener.cast(proxyObj));
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}

		mAnchor = null;
		mParent = null;
		super.onDetachedFromWindow();
	}
	
	@Override
	public void setBottomMargin(final View parent, final View anchor) {

		this.setBottomMargin(parent, anchor, 0, 0);
		paddingT=0;
		paddingL=0;		
	}

	@Override
	public void setBottomMargin(View parent, View anchor, int paddingL, int paddingT) {
		mParent = parent;
		mAnchor = anchor;
		this.paddingT=paddingT;
		this.paddingL=paddingL;
		refreshBottomMargin(paddingL, paddingT);


		if (mAnchor != null && onLayoutChangeListener != null) {
			try {
				Method m = View.class.getMethod("addOnLayoutChangeListener", onLayoutChangeListener);
				m.invoke(mAnchor, onLayoutChangeListener.cast(proxyObj));
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		
		// Taps on the bottom spacer cancel the dialog, just as a touch outside does.
		this.findViewById(R.id.marginBottomView).setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				BottomActionSheet.this.cancel();
			}
		});
	}
	
	private void refreshBottomMargin(int paddingL, int paddingT){
		// Before setBottomMargin has run, or after detach, there is nothing to measure, and this
		// does nothing.
		if(mParent != null && mAnchor != null) {
			int height = mParent.getHeight();

			ViewGroup.LayoutParams parentParams = mParent.getLayoutParams();
			int left = 0;
			// Only a RelativeLayout parent contributes its left margin as the horizontal offset;
			// any other params give 0.
			if (parentParams instanceof RelativeLayout.LayoutParams) {
				RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams)parentParams;
				left = relativeParams.leftMargin;

			}

			int bottom = mAnchor.getTop();
			// The padding is the space from the anchor's top to the parent's height: parent height
			// 800 and anchor top 700 give 100, which lifts the sheet onto the anchor.
			findViewById(R.id.marginBottomView).setPadding(0, 0, 0, height-bottom  );			
			setRightLeftMargins(left);
		}
	}

	private void setRightLeftMargins(int leftOffset){
		int base_width = mParent.getContext().getResources().getDimensionPixelOffset(R.dimen.actionsheet_bg_width);
		View v = this.findViewById(R.id.actionSheetLayout);
		FrameLayout.LayoutParams sheetParams = (FrameLayout.LayoutParams)v.getLayoutParams();
		
		if(align.equals(ActionSheetAlign.RIGHT)) {
			int anchorRight = mAnchor.getRight();
			// anchorRight minus the width is the anchor's left edge, so anchor left 600 and base
			// width 400 give a right margin of 600 - 100 = 500.
			sheetParams.setMargins(leftOffset, 0, anchorRight - mAnchor.getWidth() - base_width/4 , 0);
		}
		else if(align.equals(ActionSheetAlign.LEFT)){			
			int left = mAnchor.getLeft();
			// The sheet starts a quarter of the base width to the left of the anchor, shifted
			// right by the parent's left margin.
			sheetParams.setMargins(leftOffset + left - base_width/4, 0, 0, 0);
		}
		else if(align.equals(ActionSheetAlign.CENTER)){
			// In landscape with a parent offset, the centered sheet is pinned to the right and
			// placed by its right margin. Otherwise it is centered with no margins.
			if (leftOffset>0 && getContext().getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
				this.getWindow().setGravity(Gravity.RIGHT | Gravity.BOTTOM);
				int anchorRight = mAnchor.getRight();
				sheetParams.setMargins(leftOffset, 0, anchorRight - mAnchor.getWidth() + base_width/8 , 0);				
			}
			else{
				this.getWindow().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
				sheetParams.setMargins(0, 0, 0, 0);
			}
		}
		
		v.setLayoutParams(sheetParams);
	}

	public Button getButton(BaseAction action) {
		View button = this.findViewById(R.id.actions).findViewWithTag(action);
		// Returns null when no view carries this action as its tag or when the tagged view is not
		// a Button.
		if (!(button instanceof Button)) {
			button = null;
		}
		return (Button) button;
	}

	public static int getLayoutForAlign(ActionSheetAlign align) {
		int layout = 0;
		switch (align) {

		case LEFT:
			layout = R.layout.blue_actionsheet_left;
			break;

		case CENTER:
			layout = R.layout.blue_actionsheet_center;
			break;

		case RIGHT:
			layout = R.layout.blue_actionsheet_right;
			break;

		}
		return layout;
	}

	/**
	 * Action whose getLayout supplies the blue button layout; HdMenuRedAction below differs only
	 * in using the red one.
	 */
	public static class HdMenuAction extends BaseAction {

		public HdMenuAction(int id, String title) {
			super(id,title);
		}

		@Override
		protected int getLayout() {
			return R.layout.blue_actionsheet_button;
		}
	}

	public static class HdMenuRedAction extends BaseAction {
		public HdMenuRedAction(int id, String title) {
			super(id, title);
		}

		@Override
		protected int getLayout() {
			return R.layout.blue_actionsheet_red_button;
		}

	}
}
