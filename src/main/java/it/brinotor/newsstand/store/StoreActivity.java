/*
 * Hosts the newsstand store as five tabs whose screens are child activities run by a
 * LocalActivityManager and shown inside one frame. Each tab owns a stack of (activity id, intent)
 * entries, seeded with a root in onCreate; pushActivityOn, replaceLastActivityIn and
 * popActivityFrom change a stack and then display its top through resumeOrCreateActivity. Tab
 * buttons switch tabs, and tapping the active Categories or Magazines tab pops back to its root.
 * The active tab index is saved to preferences on pause and restored on create, and StoreService
 * runs from create to destroy. With no connection, a no-connection screen replaces the tabs.
 */
package it.brinotor.newsstand.store;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import it.brinotor.common.ConnectionBroadcastReceiver;
import it.brinotor.common.NLocationManager;
import it.brinotor.hd.TranslucentActivityGroup;
import it.brinotor.map.MapInfos;
import it.brinotor.map.SavedData;
import it.brinotor.resources.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreActivity extends TranslucentActivityGroup implements View.OnClickListener {
	
	/**
	 * Forwards each received broadcast to onNewIntent, so it is handled like an intent delivered
	 * to this activity.
	 */
	public class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			onNewIntent(intent);
		}
	}	
		
	/**
	 * Extras put on root intents that carry the tab index and an activity id to the started
	 * activity.
	 */
	public static final String TAB_INDEX_EXTRA = "tab_index_extra";
	public static final String TAB_ACTIVITY_ID_EXTRA = "tab_activity_id_extra";

	public static final String TOPFREE_LIST_ACTIVITY_ID = "TOPFREE";
	public static final String ARTICLE_DETAILS_FROM_TOP_ACTIVITY_ID = "ARTICLE_DETAILS_FROM_TOP";
	public static final String CATEGORIES_LIST_ACTIVITY_ID = "CATEGORIES";
	public static final String CATEGORY_ACTIVITY_ID = "CATEGORY";
	public static final String ARTICLE_DETAILS_FROM_CATEGORIES_ACTIVITY_ID = "ARTICLE_DETAILS_FROM_CATEGORIES";
	public static final String MAGAZINES_LIST_ACTIVITY_ID = "MAGAZINES";
	public static final String MAGAZINE_ACTIVITY_ID = "MAGAZINE";
	public static final String ARTICLE_DETAILS_FROM_MAGAZINES_ACTIVITY_ID = "ARTICLE_DETAILS_FROM_MAGAZINES";
	public static final String NEARBY_LIST_ACTIVITY_ID = "NEARBY";
	public static final String PIN_LIST_ACTIVITY_ID = "NEARBY_PIN";
	public static final String NEARBY_MAP_ACTIVITY_ID = "NEARBY_MAP";
	public static final String ARTICLE_DETAILS_FROM_NEARBY_ACTIVITY_ID = "ARTICLE_DETAILS_FROM_NEARBY";
	public static final String SEARCH_ACTIVITY_ID = "SEARCH";
	public static final String NEARBY_ARTICLES_SWITCHER_ACTIVITY_ID = "NEARBYARTICLESSWITCHER";
	public static final String ARTICLE_DETAILS_FROM_SEARCH_ACTIVITY_ID = "ARTICLE_DETAILS_FROM_SEARCH";
	
	private LocalActivityManager mManager;
	private Vector<View> mTabButtons;
	/**
	 * One stack per tab index; the bottom entry is the tab's root and the top entry is the screen
	 * shown.
	 */
	private Vector<Stack<TabStackElement>> mTabIntents;
	private TextView activeTab;
	private FrameLayout mActivityArea;
	private Intent mStoreServiceIntent;
	
	private static final String SAVED_ACTIVITY_ID = "STORE_ACTIVITY_INDEX";
	
	/**
	 * Indexes into mTabIntents and mTabButtons; Nearby is 3 and Magazines is 2, so the numbering
	 * does not follow the order in which these constants are declared.
	 */
	public static final int TOP_INDEX = 0;
	public static final int CATEGORIES_INDEX = 1;
	public static final int NEARBY_INDEX = 3;
	public static final int MAGAZINES_INDEX = 2;
	public static final int SEARCH_INDEX = 4;
	
	private static final String TAG = "StoreActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setNoTitleFeature();
		super.onCreate(savedInstanceState);
		
		mStoreServiceIntent = new Intent(getApplicationContext(), StoreService.class);
		startService(mStoreServiceIntent);
		
		mManager = getLocalActivityManager();
		
		// setSize(5) fills the vector with nulls so that initTabIntents can call set at each
		// index; calling set on an unsized Vector would throw.
		mTabIntents = new Vector<Stack<TabStackElement>>(5);
		mTabIntents.setSize(5);
		
		initTabIntents(TOP_INDEX, TOPFREE_LIST_ACTIVITY_ID, ArticlesListActivity.class);
		initTabIntents(CATEGORIES_INDEX, CATEGORIES_LIST_ACTIVITY_ID, CategoriesActivity.class);
		initTabIntents(NEARBY_INDEX, NEARBY_MAP_ACTIVITY_ID, NearbyArticlesMapActivity.class);
		initTabIntents(MAGAZINES_INDEX, MAGAZINES_LIST_ACTIVITY_ID, MagazinesActivity.class);
		initTabIntents(SEARCH_INDEX, SEARCH_ACTIVITY_ID, SearchResultsActivity.class);
		
		// Only the top, nearby and search roots get tab extras here; the categories and magazines
		// roots start without them.
		Intent topIntent = mTabIntents.get(TOP_INDEX).peek().intent;
		topIntent.putExtra(TAB_INDEX_EXTRA, TOP_INDEX);
		topIntent.putExtra(TAB_ACTIVITY_ID_EXTRA, ARTICLE_DETAILS_FROM_TOP_ACTIVITY_ID);
		
		Intent nearIntent = mTabIntents.get(NEARBY_INDEX).peek().intent;
		nearIntent.putExtra("index_type", NEARBY_INDEX);
		nearIntent.putExtra(TAB_INDEX_EXTRA, NEARBY_INDEX);
		nearIntent.putExtra(TAB_ACTIVITY_ID_EXTRA, NEARBY_MAP_ACTIVITY_ID);
		
		Intent searchIntent = mTabIntents.get(SEARCH_INDEX).peek().intent;
		searchIntent.putExtra(TAB_INDEX_EXTRA, SEARCH_INDEX);
		searchIntent.putExtra(TAB_ACTIVITY_ID_EXTRA, ARTICLE_DETAILS_FROM_SEARCH_ACTIVITY_ID);		
		
		SavedData savedData = new SavedData("Boating");
		// Passes the centre of the last saved map extent to the nearby map; for example, west 100
		// and east 301 give centerX = 100 + 201/2 = 200 with integer division.
		if (savedData.stateReaded()) {
			MapInfos extents = new MapInfos();
			extents.setWest(savedData.west);
			extents.setNorth(savedData.north);
			extents.setEast(savedData.east);
			extents.setSouth(savedData.south);
			int centerX = extents.getWest() + ((extents.getEast() - extents.getWest())/2);
			int centerY = extents.getSouth()+ ((extents.getNorth() - extents.getSouth())/2);
			nearIntent.putExtra("centerX", centerX);
			nearIntent.putExtra("centerY", centerY);
		}
		
		// The search root also carries index_type, as the nearby root does.
		Intent mLiveSearchIntent = mTabIntents.get(StoreActivity.SEARCH_INDEX).peek().intent;
		mLiveSearchIntent.putExtra("index_type", SEARCH_INDEX);

		setContentView(R.layout.newsstand_main_layout);
		
		View v = findViewById(R.id.backToMapButton);
		if (v != null) {
			v.setOnClickListener(this);			
		}
		
		v = findViewById(R.id.backToMyLibrary);
		if (v != null) {
			v.setOnClickListener(this);
		}
		mActivityArea = (FrameLayout)findViewById(R.id.newsStandActivityFrame);
		
		// Without a connection the tab buttons are never set up, so mTabButtons stays null and no
		// saved tab is restored.
		if (checkConnection()) {
			mTabButtons = new Vector<View>(5);
			mTabButtons.setSize(5);
			
			initTabButtons(TOP_INDEX, R.id.topfreeButton);
			initTabButtons(NEARBY_INDEX, R.id.nearByButton);
			initTabButtons(CATEGORIES_INDEX, R.id.categoriesButton);
			initTabButtons(SEARCH_INDEX, R.id.searchButton);
			initTabButtons(MAGAZINES_INDEX, R.id.magazinesButton);

			// restore last saved active tab
			SharedPreferences mPreferences = this.getSharedPreferences("BRINOTOR_SETTINGS_Boating", 0);
			// The saved value comes from onPause and must be a tab index from 0 to 4; it defaults
			// to the top tab.
			int savedActivityIndex = mPreferences.getInt(SAVED_ACTIVITY_ID, TOP_INDEX);
			
			TabStackElement element = mTabIntents.get(savedActivityIndex).peek();
			resumeOrCreateActivity(element.activityID, element.intent);
			setActiveTab(mTabButtons.get(savedActivityIndex));
			
			// getInstance is called as a probe; if it throws, the location manager is initialised
			// with the application context.
			try {
				NLocationManager.getInstance();
			} catch (Exception ex) {
				NLocationManager.init(this.getApplicationContext(), null);
			}
				
		}
		
	}
	
	/**
	 * The Integer tag lets onPause recover the tab index from the active button.
	 */
	private void initTabButtons(int index, int layoutID) {
		View v = findViewById(layoutID);
		mTabButtons.set(index, v);
		v.setOnClickListener(this);			
		v.setTag(new Integer(index));
	}
	
	private void initTabIntents(int index, String activityID, Class<?> cls) {
		TabStackElement element = new TabStackElement();
		element.activityID = activityID;
		element.intent = new Intent(getApplicationContext(), cls);
		Stack<TabStackElement> stack = new Stack<TabStackElement>();
		stack.push(element);
		mTabIntents.set(index, stack);		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The connection is checked again on every resume, so losing it while paused swaps in the
		// no-connection screen.
		checkConnection();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	
		SharedPreferences mPreferences = this.getSharedPreferences("BRINOTOR_SETTINGS_Boating", 0);
		
		// Falls back to 0, the top tab, when no tab is active, for example after starting offline.
		int mCurrentActivityIndex = 0;
		if (activeTab != null) {
			Object o = activeTab.getTag();
			if ((o!= null) && (o instanceof Integer)) {
				mCurrentActivityIndex = (Integer)o;				
			}
		}
		SharedPreferences.Editor edit = mPreferences.edit();
		edit.putInt(SAVED_ACTIVITY_ID, mCurrentActivityIndex);
		edit.commit();
	}
	
	@Override
	protected void onDestroy() {
		// The tab's look is reset before the superclass tears down, and the service started in
		// onCreate is stopped last.
		unsetActiveTab();
		super.onDestroy();
		stopService(mStoreServiceIntent);
	}
	
	private void restoreTab(int tabIndex) {
		
		// Read before popping, so the root is not restarted when it is already the displayed
		// activity.
		String currentId = mManager.getCurrentId();		
		Stack<TabStackElement> stack = mTabIntents.get(tabIndex);
		
		// Returning to a tab shows its root; entries above it are dropped from the stack and
		// from the manager.
		while (stack.size() > 1) {
			destroyActivity(stack.pop().activityID, true);
		}
		
		TabStackElement element = mTabIntents.get(tabIndex).peek();
		
		if (currentId == null || !currentId.equals(element.activityID)) {
			resumeOrCreateActivity(element.activityID, element.intent);
		}
		
	}
	
	private void switchToTab(View v, int stringID, int tabIndex) {
		// A tap on the tab that is already active does nothing.
		if (activeTab != v) {
			setActiveTab(v);
			setTitle(stringID);
			restoreTab(tabIndex);
		}	
	}
	
	private void clearStackOrSwitchToTab(View v, int stringID, int tabIndex) {
		// Tapping the active tab again pops entries one by one; each popActivityFrom call shows
		// the next entry, and the loop stops when only the root is left.
		if (activeTab == v) {
			Stack<TabStackElement> stack = mTabIntents.get(tabIndex);
			while (stack.size() > 1) {
				TabStackElement stackElement = stack.peek();
				popActivityFrom(tabIndex, stackElement.activityID);
			}
		} else {
			switchToTab(v, stringID, tabIndex);
		}
	}
	
	@Override
	public void onClick(View v) {	
		// Back-to-map and back-to-library finish with result codes 3000 and 102 for the caller;
		// top, search and nearby only switch tabs, while categories and magazines also clear their
		// stack when already active.
		switch (v.getId()) {
			case R.id.backToMapButton:
				setResult(3000);
				finish();
				break;
			case R.id.searchButton:
				switchToTab(v, R.string.search, SEARCH_INDEX);				
				break;
			case R.id.topfreeButton:
				switchToTab(v, R.string.newsstandmenu, TOP_INDEX);
				break;
			case R.id.categoriesButton:
				clearStackOrSwitchToTab(v, R.string.categories, CATEGORIES_INDEX);
				break;
			case R.id.magazinesButton:
				clearStackOrSwitchToTab(v, R.string.magazines, MAGAZINES_INDEX);	
				break;
			case R.id.nearByButton:
				switchToTab(v, R.string.near_articles, NEARBY_INDEX);
				break;
			case R.id.backToMyLibrary:
				setResult(102);
				finish();
				break;
		}
	}
	
	/**
	 * When offline, it removes every child activity, shows NoConnectionActivity under its own id,
	 * hides the menu bar and returns false; otherwise it returns true.
	 */
	boolean checkConnection() {
		boolean connected = true;
		if (!ConnectionBroadcastReceiver.isConnectionEnabled(this)) {
			mManager.removeAllActivities();
			resumeOrCreateActivity("NO CONNECTION", new Intent(this, NoConnectionActivity.class));
			findViewById(R.id.menuBar).setVisibility(View.GONE);
			connected = false;
		}
		return connected;
	}
	
	/**
	 * Records the new entry before displaying it, so popActivityFrom can later return to the entry
	 * below.
	 */
	public void pushActivityOn(int index, String activityID, Intent intent) {
		Stack<TabStackElement> stack = mTabIntents.get(index);
		TabStackElement element = new TabStackElement();
		element.activityID = activityID;
		element.intent = intent;
		stack.push(element);
		resumeOrCreateActivity(activityID, intent);
	}
	
	/**
	 * Acts only when the tab's top entry has oldActivityID: the old child is destroyed and popped,
	 * then the new one is pushed and shown; otherwise nothing changes.
	 */
	void replaceLastActivityIn(int index, String oldActivityID, String newActivityID, Intent intent) {
		Stack<TabStackElement> stack = mTabIntents.get(index);
		TabStackElement element = stack.peek();
		if (oldActivityID != null && oldActivityID.equals(element.activityID)) {
			destroyActivity(element.activityID, true);
			stack.pop();
			pushActivityOn(index, newActivityID, intent);
		}
	}	
	
	/**
	 * Pops only when activityID names the top entry; if that empties the stack, peek throws,
	 * element1 stays null and the whole store activity finishes, and otherwise the new top is
	 * shown.
	 */
	void popActivityFrom(int index, String activityID) {
		Stack<TabStackElement> stack = mTabIntents.get(index);
		TabStackElement element = stack.peek();
		if (activityID != null && activityID.equals(element.activityID)) {
			destroyActivity(activityID, true);
			stack.pop();
			TabStackElement element1 = null;
			try  {
				element1 = stack.peek();
			} catch (EmptyStackException e) {}
			if (element1 == null) {
				Log.e(TAG, "Last activity popped");
				finish();
			} else {
				resumeOrCreateActivity(element1.activityID, element1.intent);
			}
		}
	}
	
	/**
	 * The manager resumes a child already running under this id or starts one from the intent; its
	 * window's decor view then replaces whatever the frame held.
	 */
	protected void resumeOrCreateActivity(String activityId, Intent activityIntent) {
		Window w = mManager.startActivity(activityId, activityIntent);
		mActivityArea.removeAllViews();
		mActivityArea.addView(w.getDecorView());
	}
		
	private void setActiveTab(View v) {
		TextView tv = (TextView)v;
		if (activeTab != null && activeTab.getId() != tv.getId()) {
			unsetActiveTab();
		}
		activeTab = tv;
		tv.setSelected(true);
		// Alpha 100 out of 255 leaves the tab background at roughly 39% opacity.
		Drawable innerRect = getResources().getDrawable(R.drawable.ns_tab_background);
		
		innerRect.setAlpha(100); 

		tv.setBackgroundDrawable(innerRect);
		tv.setTextColor(Color.WHITE);	
	}
	
	private void unsetActiveTab() {
		if (activeTab != null) {
			activeTab.setSelected(false);
			activeTab.setBackgroundDrawable(null);
			// Inactive tabs get no background and grey text.
			activeTab.setTextColor(Color.parseColor("#858585"));
		}
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, "onNewIntent(): " + action);
		// The data string must be JSON holding an "article" object. The details screen is started
		// from the top list activity, or from this one while that list was never started.
		if (action.equals(Intent.ACTION_VIEW)) {
			try {
				JSONObject article = new JSONObject(intent.getDataString()).getJSONObject("article");
				Intent detailsIntent = new Intent(getApplicationContext(), ArticleDetailsActivity.class);
				detailsIntent.putExtra("article", article.toString());
				Activity topList = mManager.getActivity(StoreActivity.TOPFREE_LIST_ACTIVITY_ID);
				(topList != null ? topList : this).startActivityForResult(detailsIntent, 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// The original extras are copied, and a custom action, index_type and single-top are set;
		// the search activity is started through the manager directly, so, unlike
		// resumeOrCreateActivity, the frame content is not swapped.
		if(action.equals(Intent.ACTION_SEARCH)) {
			// perform the new search
			Intent searchIntent = new Intent(this, SearchResultsActivity.class);
			Bundle bundle = intent.getExtras();
			searchIntent.putExtras(bundle);
			searchIntent.setAction("it.brinotor.newsstand.REAL_ACTION_SEARCH");
			searchIntent.putExtra("index_type", SEARCH_INDEX);
			searchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			mManager.startActivity(StoreActivity.SEARCH_ACTIVITY_ID, searchIntent);
		}
	}
		
	/**
	 * Pairs the id a child runs under in the manager with the intent that recreates it.
	 */
	private static final class TabStackElement  {
		String activityID;
		Intent intent;
	}
	
	@Override
	public void setTitle(int titleId) {	
		setTitle(getString(titleId));
	}
	
	/**
	 * Titles go into the layout's titleText view rather than the window title; nothing happens if
	 * that view is absent.
	 */
	@Override
	public void setTitle(CharSequence title) {	
		TextView titleText = (TextView) findViewById(R.id.titleText);
		if (titleText != null) {
			titleText.setText(title);
		}	
	}	

    /**
     * After the manager destroys the child, reflection removes the id from the manager's
     * mActivities map and from its mActivityArray list, so the id no longer maps to the destroyed
     * record. The method returns false only if the array reads null; a reflection exception is
     * printed and the method still returns true, and callers here ignore the result.
     */
    private boolean destroyActivity(final String id, final boolean finish){
    	mManager.destroyActivity(id, finish);
    	try {
            Field mActivitiesField = android.app.LocalActivityManager.class.getDeclaredField("mActivities");

            if (mActivitiesField != null) {
                mActivitiesField.setAccessible(true);
                @SuppressWarnings("unchecked")
                Map<String, Object> mActivities = (Map<String, Object>) mActivitiesField.get(mManager);
                if (mActivities != null) {
                    mActivities.remove(id);
                }
                Field mActivityArrayField = android.app.LocalActivityManager.class.getDeclaredField("mActivityArray");

                if (mActivityArrayField != null) {
                    mActivityArrayField.setAccessible(true);
                    @SuppressWarnings("unchecked")
                    ArrayList<Object> mActivityArray = (ArrayList<Object>) mActivityArrayField.get(mManager);
                    if (mActivityArray != null) {
                        for (Object record : mActivityArray) {
                            Field idField = record.getClass().getDeclaredField("id");
                            if (idField != null) {
                                idField.setAccessible(true);
                                String _id = (String) idField.get(record);
                                if (id.equals(_id)) {
                                    // Breaking right after the removal ends the for-each before
                                    // its iterator sees the changed list and throws.
                                    mActivityArray.remove(record);
                                    break;
                                }
                            }
                        }
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
