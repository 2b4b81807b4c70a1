/*
 * Hosts the map screen and passes each lifecycle, input and menu callback to the CommonBase it
 * creates in onCreate. It implements MainActivityInterface, so CommonBase can ask for the map view
 * class and layout and can fall back to default key handling through superOnKeyDown. Subclasses
 * change the map by overriding getMainViewCls.
 */
package it.brinotor;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import it.brinotor.map.NMainView;
import it.brinotor.resources.R;

/**
 * The map screen. It holds no logic of its own: everything is forwarded to CommonBase, which
 * also sets the content view from getLayoutID().
 */
public class MainActivity extends FragmentActivity implements MainActivityInterface {
	protected CommonBase mCommonBase;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// CommonBase has to exist before any other callback arrives, because each of them
		// dereferences mCommonBase.
		mCommonBase = new CommonBase(this);
		mCommonBase.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mCommonBase.onResume();
	}

	@Override
	protected void onPause() {
		// CommonBase pauses before the framework does; onDestroy tears down in the same order, the
		// reverse of onResume.
		mCommonBase.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mCommonBase.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mCommonBase.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mCommonBase.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mCommonBase.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mCommonBase.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this intent instead of the launch one.
		setIntent(intent);
		mCommonBase.onNewIntent(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// CommonBase decides the result; a key it does not consume reaches the framework only if
		// it calls superOnKeyDown.
		return mCommonBase.onKeyDown(keyCode, event);
	}

	@Override
	public boolean superOnKeyDown(int keyCode, KeyEvent event) {
		// Goes straight to FragmentActivity, since calling onKeyDown here would loop back into
		// CommonBase.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onSearchRequested() {
		return mCommonBase.onSearchRequested();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mCommonBase.onOptionsItemSelected(item);
	}

	/** Playback plots take touches first; everything else goes through the normal dispatch. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return mCommonBase.dispatchTouchEvent(ev) || super.dispatchTouchEvent(ev);
	}

	/** Click handler named in the layout for the UGC move buttons. */
	public void moveUgcObject(View v) {
		mCommonBase.moveUgcObject(v);
	}

	@Override
	public Class<? extends NMainView> getMainViewCls() {
		return NMainView.class;
	}

	@Override
	public int getLayoutID() {
		return R.layout.mainscreen;
	}
}
