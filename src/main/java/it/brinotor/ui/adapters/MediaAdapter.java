package it.brinotor.ui.adapters;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;

import it.brinotor.media.MediaItem;
import it.brinotor.media.Screenshot;
import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.navinapp.NavInAppProductsResourcesRequest;
import it.brinotor.navinapp.ProductDetailsActivity;

import java.util.ArrayList;

/**
 * Pages of a product's screenshots and video. The screenshots are downloaded as the product's
 * resources; once all have arrived the pages are rebuilt and "hande_media" is broadcast. A video
 * plays in a web page and can go full screen.
 */
public class MediaAdapter extends PagerAdapter {

	private final ArrayList<MediaItem> mItems;
	private final ProductDetailsActivity mActivity;
	/** The chart's coverage image is shown cropped to fill the page, screenshots whole. */
	private final boolean mCoverage;
	private int mPending = 0;
	private View mFullScreenView = null;
	private WebChromeClient.CustomViewCallback mFullScreenCallback = null;

	public MediaAdapter(ArrayList<MediaItem> items, ProductDetailsActivity activity, InAppBillingProduct product, boolean coverage) {
		mItems = items;
		mActivity = activity;
		mCoverage = coverage;
		for (MediaItem item : items)
			if (item instanceof Screenshot)
				mPending++;
		if (mPending == 0)
			mediaReady();
		for (MediaItem item : items)
			if (item instanceof Screenshot)
				download((Screenshot) item, product.getmStore_ID());
	}

	private void download(final Screenshot screenshot, String storeID) {
		// A failed download answers with a null path and leaves its page empty.
		InAppProductsManager.getInstance().GetProductResource(storeID, screenshot.getUrl(), new NavInAppProductsResourcesRequest() {
			@Override
			public void onProductResourcesAvailable(String id, InAppBillingProduct product, final String localPath) {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						screenshot.setLocalPath(localPath);
						if (--mPending == 0)
							mediaReady();
					}
				});
			}
		});
	}

	private void mediaReady() {
		notifyDataSetChanged();
		LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(new Intent("hande_media"));
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		MediaItem item = mItems.get(position);
		View page;
		if (item instanceof Screenshot) {
			ImageView image = new ImageView(mActivity);
			image.setScaleType(mCoverage ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
			String path = ((Screenshot) item).getLocalPath();
			if (path != null)
				image.setImageBitmap(BitmapFactory.decodeFile(path));
			page = image;
		} else {
			WebView web = new WebView(mActivity);
			web.getSettings().setJavaScriptEnabled(true);
			web.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onShowCustomView(View view, CustomViewCallback callback) {
					mFullScreenView = view;
					mFullScreenCallback = callback;
					mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					((ViewGroup) mActivity.getWindow().getDecorView()).addView(view,
							new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}

				@Override
				public void onHideCustomView() {
					leaveFullScreen();
				}
			});
			web.loadUrl(item.getUrl());
			page = web;
		}
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/** Every page is rebuilt on notifyDataSetChanged. */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	public boolean isVideoFullScreen() {
		return mFullScreenView != null;
	}

	/** Back leaves the full-screen video, back in portrait. */
	public void onBackPressed() {
		if (mFullScreenCallback != null)
			mFullScreenCallback.onCustomViewHidden();
		leaveFullScreen();
	}

	/** Rebuilds the pages for the new screen size, unless a video plays full screen. */
	public void onConfigurationChanged() {
		if (mFullScreenView == null)
			notifyDataSetChanged();
	}

	private void leaveFullScreen() {
		if (mFullScreenView != null) {
			((ViewGroup) mActivity.getWindow().getDecorView()).removeView(mFullScreenView);
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		mFullScreenView = null;
		mFullScreenCallback = null;
	}
}
