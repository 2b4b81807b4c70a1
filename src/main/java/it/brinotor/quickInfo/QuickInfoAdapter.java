/*
 * Backs a list of GeoItems with one CellView row per item, for either a favourites screen
 * (checkboxes, details button) or a plain quick-info list (rounded backgrounds by position).
 * getView reuses or creates a CellView and calls CellView.set, which binds the checkbox, icon,
 * title, counter, arrow and details button. For a NavItem, set composes the icon into a fresh
 * bitmap through the adapter-wide mCanvas, layering UGC badges on top. A tap on the details button
 * runs CellView.onClick, which picks a detail activity by the item's exact class and passes its
 * data in a Bundle. The items vector, mCanvas/mPaint, scale and the allEditable flag are shared by
 * every row, so setAllEditable must be called before rows are bound.
 */
package it.brinotor.quickInfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils.TruncateAt;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brinotor.BrinotorApplication;
import it.brinotor.common.ArticleItem;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.GeoItems.SubTypes;
import it.brinotor.common.GeoItems.Types;
import it.brinotor.common.NavCategory;
import it.brinotor.common.NavItem;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.digitalSearch.FavouriteSearch;
import it.brinotor.nativelib.NavManager;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.photoManagement.PhotoActivity;
import it.brinotor.resources.R;
import it.brinotor.tideAndCurrent.CurrentActivity;
import it.brinotor.tideAndCurrent.TideActivity;
import it.brinotor.utils.BitmapHelper;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickInfoAdapter extends BaseAdapter {

	private static final String TAG = "QUICKINFOADAPTER";
	/**
	 * When true, favourite rows for GeoIcon and NavCategory items also get a checkbox; it is read
	 * only inside CellView.set, so rows already bound keep their old state until rebound.
	 */
	protected boolean allEditable = false;

	/**
	 * Only the five-argument constructor sets this, so it stays null otherwise; every launch in
	 * onClick forwards it as the "scale" extra.
	 */
	protected String scale;
	/**
	 * density turns dp sizes into pixels throughout the rows; densityDpi is only passed on to the
	 * icon-drawing helper.
	 */
	private float density;
	private int densityDpi;
    /**
     * Row paddings come from dimension resources; getView applies top and bottom padding only to
     * the first and last rows.
     */
    private int mTopPadding;
    private int mBottomPadding;
    private int mLeftPadding;
    private int mRightPadding;
    /**
     * Side of the square NavItem icon bitmap in pixels: 22dp, e.g. 44px at density 2.
     */
    private float defaultIconSize;
    
    // Hover color state
    private static final ColorStateList TEXT_COLOR_HOVER = new ColorStateList(new int[][]{
        new int[]{ android.R.attr.state_pressed },
        new int[]{ -android.R.attr.state_pressed }
    }, new int[]{
        0xFFFFFFFF,//- html color white
        0xFF000000 //-color black
    });

	/**
	 * One canvas and paint serve every row: set() points mCanvas at each new icon bitmap, and
	 * drawOdysseaIcon draws into whichever bitmap the canvas currently holds.
	 */
	private final Canvas mCanvas = new Canvas();
	private final Paint mPaint = new Paint();
		
    /**
     * Held by reference, so substituteItem and removeItemWithId change the caller's vector too.
     */
    protected Vector<GeoItems> items;
    protected Activity activity;
    /**
     * Kept only in favourite mode; set() casts it to FavouriteSearch, so in that mode it must be a
     * FavouriteSearch or binding a row throws ClassCastException.
     */
    protected OnCheckedChangeListener checkListener;
    protected boolean isFavourite;
    public QuickInfoAdapter adapter;
    /**
     * Read once at construction, defaulting to true when the preference is absent; later changes
     * to the setting are not seen by this adapter.
     */
    private boolean isUgcOn;
    
    public QuickInfoAdapter (Vector<GeoItems> infos, boolean isFav, OnCheckedChangeListener checkListenerIn,Activity act) {
        isFavourite=isFav;
        activity=act;
        if (isFavourite)
        	checkListener=checkListenerIn;
        items=infos;
        // The same flag decides whether UGC badges are drawn and is passed to every detailed-info
        // lookup.
        isUgcOn = activity.getSharedPreferences("BRINOTOR_SETTINGS_Boating", Context.MODE_PRIVATE).getBoolean("UGC_ON", true);
        
        Resources res = act.getResources();
		density = res.getDisplayMetrics().density;
		densityDpi = res.getDisplayMetrics().densityDpi;
		mTopPadding = res.getDimensionPixelSize(R.dimen.list_top_padding);
		mBottomPadding = res.getDimensionPixelSize(R.dimen.list_bottom_padding);
		mLeftPadding = res.getDimensionPixelSize(R.dimen.list_lateral_padding);
		// The right padding is the lateral padding plus 5dp, e.g. 16px + 10px = 26px at density 2.
		mRightPadding = mLeftPadding + (int)(5*density);
		defaultIconSize = 22*density;

    }

    /**
     * Same as the four-argument constructor, but also stores the scale forwarded to launched
     * activities.
     */
    public QuickInfoAdapter (Vector<GeoItems> infos,boolean isFav, OnCheckedChangeListener checkListenerIn,Activity act,String scaleIn) {
    	this(infos, isFav, checkListenerIn, act);
    	scale=scaleIn;
    }
        
    /**
     * One-way switch with no reset; call it before the list binds its rows.
     */
    public void setAllEditable () {
    	allEditable=true;
    }
    
    /**
     * Replaces every element whose dbId matches; with no match the vector is unchanged. It does
     * not notify the list, so the caller must refresh it.
     */
    public void substituteItem (GeoItems newItem) {
    	
    	for (int i=0; i<items.size();i++)
    	{    		
    		if(items.elementAt(i).dbId == newItem.dbId)
    		{
    			items.setElementAt(newItem, i);    			
    		}
    	}
    	
    }
    /**
     * Removes elements whose dbId equals id, walking by index while the vector shrinks; the list
     * is not notified here.
     */
    public void removeItemWithId (int id) {
    	
    	for (int i=0; i<items.size();i++)
    	{    		
    		if(items.elementAt(i).dbId == id)
    		{
    			items.remove(i);    			
    		}
    	}
    	
    }
    
    public int getCount() {
    	return items.size();
    }
    
    /**
     * Exact class checks mean subclasses are not matched. User-made items are always enabled. A
     * NavCategory is enabled only when its stored count is above zero, and set() writes that count
     * when the row is bound. A NavItem is enabled when it has more info or is a lift or trail; any
     * other class is disabled.
     */
    public boolean isEnabled (int position) {
    	boolean ret=false;
		Class cl=items.elementAt(position).getClass();
		if (cl.equals(GeoIcon.class) || cl.equals(Route.class) || cl.equals(ArticleItem.class) || cl.equals(GeoPhoto.class) || cl.equals(TrackItem.class) || cl.equals(ArticleItem.class))
			ret=true;
		else if (cl.equals(NavCategory.class))
			ret=(((NavCategory)items.elementAt(position)).getCategoryCount()>0)?true:false;
		else if (cl.equals(NavItem.class))
			{
				int catId=((NavItem)items.elementAt(position)).getCategoryId();
				ret=((((NavItem)items.elementAt(position)).hasMoreInfo()) || (catId==SubTypes.LIFT || catId==SubTypes.TRAIL));
			}
    	return ret;    	
    }
    
    public Object getItem(int i) {
        return items.elementAt(i);
    }

    /**
     * The id is the position, so ids shift when items are removed.
     */
    public long getItemId(int i) {
        return i;
    }
    
	/**
	 * The recycled view is cast straight to CellView, so only views made by this adapter may be
	 * passed back in.
	 */
	public View getView(int i, View view, ViewGroup vg) { 
        CellView cv=(CellView)view;
        GeoItems currentItem = items.elementAt(i);
        // In favourite mode the first four rows are bound with largeCategoryTitle true, which enlarges a
        // NavCategory title to 20sp.
        if (isFavourite && i<4) {
        	if (cv!=null) {
        		cv.set(vg.getContext(),items.elementAt(i),vg.getWidth(),true);
        	}
        	else
        		cv=new CellView(vg.getContext(),currentItem,vg.getWidth(),true);
        }
        else if (isFavourite)
        {
        	if (cv!=null) {
        		cv.set(vg.getContext(),currentItem,vg.getWidth(),false);
        	}
        	else
        		cv=new CellView(vg.getContext(),currentItem,vg.getWidth(),false);        	
        }
        else {
        	// The plain list draws a rounded group: for example, with 3 items row 0 gets the
        	// rounded-top background with top padding, row 1 the plain one, and row 2 the
        	// rounded-bottom one with bottom padding.
        	if (cv == null)
        		cv = new CellView(vg.getContext(), currentItem, vg.getWidth());
        	else
        		cv.set(vg.getContext(), currentItem, vg.getWidth(),false);
        	
			// A single-row list takes both the top and bottom rounding and padding.
			if (items.size()==1) {
				cv.setBackgroundResource(R.drawable.listview_item_bg_rounded);
				cv.setPadding(mLeftPadding, mTopPadding, mRightPadding, mBottomPadding);
			}
			else if (i==0) {
				cv.setBackgroundResource(R.drawable.listview_item_bg_rounded_top);
				cv.setPadding(mLeftPadding, mTopPadding, mRightPadding, 0);
			}
			else if (i==items.size()-1) {
				cv.setBackgroundResource(R.drawable.listview_item_bg_rounded_bottom);
				cv.setPadding(mLeftPadding, 0, mRightPadding, mBottomPadding);
			}
			else {
				cv.setBackgroundResource(R.drawable.listview_item_bg);
				cv.setPadding(mLeftPadding, 0, mRightPadding, 0);
			}
        }
        return cv;
	}

	
	/**
	 * Only for NAVMARINA items. It synchronously fetches the detailed info for every URL and, if
	 * any text contains the fixed marker string, scales a badge to two thirds of the icon width
	 * and draws it at the bottom-left. For example, with a 44px icon the badge is 29px wide and
	 * its top is at 44 minus its height. It must run after set() has pointed mCanvas at the row's
	 * bitmap.
	 */
	private void drawOdysseaIcon (NavItem navitem, Context context) {
		boolean isAnOdysseaMarina=false;
		if(navitem.getCategoryId() == SubTypes.NAVMARINA)
		{
			String[] detInfos=new String[navitem.getUrls().size()];	
			for(int x=0;x<detInfos.length;x++)
			{	
				detInfos[x]=BrinotorApplication.getAppConfig().getNavManager().syncGetDetailedInfoForUrl(navitem.getUrls().elementAt(x),navitem.getName(),
						navitem.geoPoint.x,navitem.geoPoint.y, isUgcOn);	
				if (detInfos[x].contains("Odyssea.eu"))
					isAnOdysseaMarina=true;
			}
			if (isAnOdysseaMarina) {
				Bitmap odyssea=BitmapFactory.decodeResource(context.getResources(), R.drawable.odyssea_icon);
				odyssea=BitmapHelper.scaleToWidth(odyssea,(int)(defaultIconSize*2/3));
				mCanvas.drawBitmap(odyssea,0, defaultIconSize-odyssea.getHeight(), mPaint);
			}
		}
	}
	
	
	
    /**
     * Lays its children out left to right as checkbox, icon, title (weight 2, taking the spare
     * width), details button, counter and arrow. It listens for clicks only on its own details
     * button.
     */
    public class CellView extends LinearLayout implements OnClickListener {
        private TextView title; 
        private ImageView icon, arrow;
        private TextView counter;
        private CheckBox cb;
        private ImageButton detailsButton;
        /**
         * Marks the row as one that opens details; onClick ignores taps while it is false, and
         * isActive() exposes it to callers.
         */
        private boolean isActive;
        
        private GeoItems  item;
        
        public CellView(Context context, GeoItems i, int width) {
            this(context, i, width, false);
        }
        
            
        /**
         * Builds the child views once; set() rebinds them when getView recycles the cell.
         */
        public CellView(Context context, GeoItems i, int width, boolean largeCategoryTitle) { 
            super(context);
            item=i;
            isActive = false;
            this.setOrientation(LinearLayout.HORIZONTAL);
            this.setGravity(Gravity.CENTER_VERTICAL);     


    		cb=new CheckBox(context);
    		cb.setGravity(Gravity.CENTER_VERTICAL);
    		this.addView(cb);
    		
            icon = new ImageView(context);
            LinearLayout.LayoutParams iconLP = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            iconLP.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
            icon.setLayoutParams(iconLP);
            icon.setScaleType(ImageView.ScaleType.CENTER);
            icon.setPadding((int)(4*density), (int)(2*density), (int)(4*density), (int)(2*density));
            this.addView(icon,iconLP);
            

            title = new TextView(context);             
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.weight=2;
            lp.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
            this.addView(title,lp);
            
            detailsButton=new ImageButton(context);
            detailsButton.setFocusable(false);
            detailsButton.setBackgroundColor(Color.TRANSPARENT);
            detailsButton.setImageDrawable(context.getResources().getDrawable(R.drawable.detail_arrow));
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp2.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
            lp2.rightMargin=(int)(10*density);
            detailsButton.setLayoutParams(lp2);
            detailsButton.setScaleType(ImageView.ScaleType.CENTER);
            int buttonPadding = (int)(10*density);
            detailsButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
            
            // Starts hidden or visible by the item's class; set() may change this again for
            // favourite rows.
            if (isDetailsButtonHidden(i))
            	detailsButton.setVisibility(View.INVISIBLE);
            else {
            	detailsButton.setVisibility(View.VISIBLE);
            	detailsButton.setOnClickListener(this);
			}
            this.addView(detailsButton);
            
            counter = new TextView(context);
            counter.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
            counter.setTextColor(Color.BLACK);
            counter.setTypeface(Typeface.DEFAULT_BOLD);
            LinearLayout.LayoutParams lp21 = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp21.gravity = Gravity.CENTER;
            counter.setLayoutParams(lp21);
            counter.setPadding(0,0,(int)(30*density),0);
            this.addView(counter);
            
            arrow = new ImageView(context);
            arrow.setFocusable(false);
            arrow.setImageDrawable(context.getResources().getDrawable(R.drawable.listitem_selector_arrow));
            LinearLayout.LayoutParams lp22 = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp22.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
            arrow.setLayoutParams(lp22);
            arrow.setPadding(0, 0, (int)(6*density), 0);
            
            if (isDetailsButtonHidden(i))
            	arrow.setVisibility(View.INVISIBLE);
            
            this.addView(arrow);     
            
            set(context, i, width, largeCategoryTitle);
        }

        /**
         * True only for a Route when the device is an HD tablet and the navigation module is
         * available; the route is then expected to be handled elsewhere, so no detail controls are
         * shown.
         */
        private boolean isDetailsButtonHidden (GeoItems i) {
        	return i.getClass().equals(Route.class) &&
        			Utils.isHDonTablet(activity) &&
    				Utils.isNavigationModuleAvailable(activity);        	
        }
        
        public void set (Context context,GeoItems i, int width,boolean largeCategoryTitle) {
        	item=i;
        	// onClick reads the item back from this tag, so it must be refreshed on every rebind
        	// or a recycled row would open the previous item.
        	detailsButton.setTag(i);
        	// The arrow starts hidden on every bind so a recycled row does not keep an earlier
        	// arrow; only the end of set() shows it again.
        	arrow.setVisibility(View.GONE);
        	
        	Class iClass = i.getClass();
            isActive=false;
            
            if(checkListener!=null)
            {
            	if (allEditable)
            		Log.i(TAG, "ALL EDITABLE TRUE");
            	else
            		Log.i(TAG, "ALL EDITABLE FALSE");
            	
            	// Favourites of every class except GeoIcon and NavCategory get a checkbox;
            	// allEditable extends it to those two.
            	if((!iClass.equals(GeoIcon.class) && !iClass.equals(NavCategory.class)) || allEditable)
            	{
            		// The tag is set before the listener so the shared listener can tell which
            		// item was toggled.
            		cb.setTag(i);
            		cb.setChecked(((FavouriteSearch)checkListener).isItemChecked(i));
                	cb.setOnCheckedChangeListener(checkListener);
                	cb.setFocusable(false);
                	cb.setVisibility(View.VISIBLE);                	        		
            	}else
            	{
            		cb.setVisibility(View.GONE);
            	}
            	
            }
            else
            {
            	cb.setVisibility(View.GONE);
            }
            
        	// A positive id picks a resource icon; the generic icon_ is swapped for pin_new2, and
        	// a GeoPhoto always shows the camera icon whatever its id.
        	int iconId=i.getIconId();
        	if (iconId>0)
       		{ 
        		
        		
        		if (iconId == R.drawable.icon_) {
					iconId = R.drawable.pin_new2;
				}
              
        		if(iClass.equals(GeoPhoto.class))
        		{
        			icon.setImageDrawable(context.getResources().getDrawable(R.drawable.camera_white_));
            	}else
            	{
            		icon.setImageDrawable(context.getResources().getDrawable(iconId));
            	}
        		icon.setMinimumHeight((int)defaultIconSize);
        		icon.setMinimumWidth((int)(defaultIconSize+6));
        	}
            else
            	icon.setImageDrawable(context.getResources().getDrawable(R.drawable.nil_icon));
        	
            // NavItems get a composed bitmap that replaces the drawable set above.
            if (i!= null && i instanceof NavItem && ((NavItem)i).getUrls() != null )
            {
            	NavItem navitem=(NavItem)i;
            	String url="";
            	// Only the first URL is used for the icon code and UGC lookup; with no URLs it
            	// stays empty.
            	if(((NavItem)i).getUrls().size() > 0)
            		url = navitem.getUrls().elementAt(0);
            	
            	Log.i(TAG, "GettingIconFor "+ navitem.getName() +" ("+navitem.getCategoryId()+")");
				
				Bitmap bm = Bitmap.createBitmap ((int)defaultIconSize, (int)defaultIconSize, Bitmap.Config.ARGB_8888);
				mCanvas.setBitmap(bm);
				Bitmap iconBitmap = null;
				
				// Icon sources are tried in order: the item's own resource id, then an id looked
				// up from category and URL code, then the item's fetched bitmap, then the native
				// manager's icon for the item's QI index.
				int nvIconId=navitem.getIconId();
				if (nvIconId == R.drawable.nil_icon || nvIconId == -1) {
					nvIconId = Utils.findIconIdForCat(navitem.getCategoryId(), navitem.getCategory(),
							Utils.getCodeFromURL(url));
				}
				
				if (nvIconId != R.drawable.nil_icon && nvIconId != -1) {
					Log.i(TAG, "The iconId is not nil_icon: "+nvIconId);
					iconBitmap = BitmapFactory.decodeResource(
							activity.getResources(),
							nvIconId);
				}

				if (iconBitmap == null)
					iconBitmap = navitem.fetchAndGetBitmap();
				
				if(iconBitmap == null)
				{
					Log.i(TAG, "Trying to get the Geocore's icon");
					iconBitmap = BrinotorApplication.getAppConfig().getNavManager().getIconForItem(((NavItem)i).getQIIndex());
					if(iconBitmap != null)
						Log.i(TAG, "Not null bitmap from geocore");
				}

				if (iconBitmap != null) {
					// Draws the found bitmap scaled to fit the defaultIconSize square on the
					// shared canvas.
					Utils.checkIconDimensionAndDrawBitmapInSquare(iconBitmap, (int)defaultIconSize, mCanvas, density, densityDpi, true);
				}
				else
				{
					// With no bitmap from any source, the empty icon is drawn only when the item's
					// own id was nil_icon.
					if (navitem.getIconId() == R.drawable.nil_icon) {
					iconBitmap = BitmapFactory.decodeResource(
							activity.getResources(),
							R.drawable.nil_icon);
					
					mCanvas.drawBitmap(iconBitmap, 0f, 0f, mPaint);																				
					}
				
				}
					
				
				// Its pixels are already drawn into bm, so the source bitmap can be released.
				if (iconBitmap != null)
					iconBitmap.recycle();
				//UGC ICONS
				
				if (isUgcOn) {
					try {
						// If the UGC metadata is not valid JSON the exception is swallowed, and
						// both the UGC badge and the marina badge below are skipped.
						Bitmap ugcStatusB = Utils.getBitmapForUGC(new JSONObject (NavManager.syncUgcGetMetainfoForURL(url)), activity);
						if (ugcStatusB != null) {
							// The badge sits at the top-right corner: x = icon size − badge width,
							// e.g. 44 − 16 = 28.
							mCanvas.drawBitmap(ugcStatusB, defaultIconSize-ugcStatusB.getWidth(), 0f, mPaint);
							ugcStatusB.recycle();
						}
						drawOdysseaIcon(navitem, context);
					} catch (JSONException e) {
					}
				} 
				
				//UGC END
				
				icon.setImageBitmap(bm);
		    	
            }
        	
        	
        	title.setText(i.getName());
       		// getDimension returns pixels, hence the PX unit below; only enlarged favourite
       		// category titles use a fixed 20sp.
       		float size = getResources().getDimension(R.dimen.quickinfo_cell_text);
    		if(largeCategoryTitle && iClass.equals(NavCategory.class)){
				title.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
			}else {
				title.setTextSize( TypedValue.COMPLEX_UNIT_PX, size);
			}
    		// The title turns white while pressed and black otherwise.
    		title.setTextColor(TEXT_COLOR_HOVER);
    		title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            title.setPadding((int)(2*density), (int)(12*density), 0, (int)(12*density));
            title.setHorizontallyScrolling(false);
            title.setSingleLine();
            title.setEllipsize(TruncateAt.END);
            // Room is left for the trailing controls: with a 720px row at density 2 the title gets
            // at most 420px in favourites and 520px otherwise.
            if (isFavourite)
            	title.setMaxWidth((int)(width-150*density));
            else
            	title.setMaxWidth((int)(width-100*density));
            
				// Only these classes can get a details button or arrow; any other row hides both.
				if (iClass.equals(Route.class) || iClass.equals(TrackItem.class) || iClass.equals(GeoIcon.class) || iClass.equals(GeoPhoto.class) || (iClass.equals(NavItem.class) && ((NavItem)i).hasMoreInfo()) || iClass.equals(NavCategory.class) || iClass.equals(ArticleItem.class)) {
					// Favourite rows, except categories and lake items, use the details button for
					// navigation and hide the counter.
					if (isFavourite && !item.getClass().equals(NavCategory.class) && !(item.getClass().equals(NavItem.class) && ((NavItem)item).getCategoryId()==SubTypes.NAVLAKES)){
						isActive=true;
						counter.setVisibility(View.GONE);
						if (isDetailsButtonHidden(i))
	                    	detailsButton.setVisibility(View.INVISIBLE);
						else {
							detailsButton.setVisibility(View.VISIBLE);
							detailsButton.setOnClickListener(this);
						}
					}else
					{
						// Other rows hide the details button and may show the arrow instead.
						detailsButton.setVisibility(View.GONE);
						if(item instanceof NavCategory)
						{
							//categoryCount
							int itemCount = getCategoryCount();
							((NavCategory)item).setCategoryCount(itemCount);
							
							// Categories show their database count, and the count is stored back
							// on the category, where isEnabled reads it.
							title.setTypeface(Typeface.DEFAULT_BOLD);
							counter.setVisibility(View.VISIBLE);
							counter.setText(itemCount+"");
							// An empty category is greyed out.
							if(itemCount == 0)
							{
								isActive = false;
								title.setTextColor(Color.GRAY);
								counter.setTextColor(Color.GRAY);
							}

						}

						// For a NavItem, the first URL's detailed info is fetched synchronously on
						// the UI thread during binding.
						NavItem temp = null;
						String[] detInfos = null;							
						if(item.getClass().equals(NavItem.class))
						{
							temp = (NavItem)item;
						}

						// With no URLs, or when the service answers "error", set() returns early,
						// so the arrow stays hidden from the reset at the top.
						if(temp != null)
						{
						
							detInfos=new String[temp.getUrls().size()];				
							if (detInfos.length>0)
							{																
								detInfos[0]=BrinotorApplication.getAppConfig().getNavManager().syncGetDetailedInfoForUrl(temp.getUrls().elementAt(0),temp.getName(),
										temp.geoPoint.x,temp.geoPoint.y, isUgcOn);
							}
							else
								return;

							if(detInfos[0].equalsIgnoreCase("error"))
							{
								Log.i(TAG,"No data");
								return;
							}
						}
						
						// Reached for categories and for NavItems with data; the arrow appears and
						// the row becomes active unless the details controls are hidden for this
						// item.
						if (!(temp != null && detInfos != null && detInfos[0].equalsIgnoreCase("error")) && !isDetailsButtonHidden(i)) {
							isActive = true;
							arrow.setVisibility(View.VISIBLE);
						}else
						{
							arrow.setVisibility(View.GONE);
						}
					}
				}
				else
				{
					// Rows of other classes show neither control, so they cannot be opened from
					// here.
					arrow.setVisibility(View.GONE);
					detailsButton.setVisibility(View.GONE);
				}
        }

        /**
         * Maps the category's display name to an item type by comparing it with the localized
         * names for routes, tracks, markers and photos, then counts that type in the database. Any
         * other name, or no item, gives 0.
         */
        private int getCategoryCount() {
			int i = 0;
			if(item != null)
			{
				int type;
				if((item.getName()).equals(getResources().getString(R.string.routes)))
				{
					type = Types.ROUTE;
				}else
				if((item.getName()).equals(getResources().getString(R.string.tracks)))
				{
					type = Types.TRACK;
				}else
				if((item.getName()).equals(getResources().getString(R.string.markers)))
				{
					type = Types.MARKER;
				}else
				if((item.getName()).equals(getResources().getString(R.string.photos)))
				{
					type = Types.PHOTOMARKER;
				}else
					return 0;						
					
					i = Utils.getItemCountOnDb(activity, type);
			}
			
			return i;
		}

		public boolean isActive(){
        	return isActive;
        }
        
        /**
         * v is the details button, and its tag holds the bound item. The target is chosen by exact
         * class, and each detail screen has its own request code: 3 NavItem details, 1 marker, 4
         * photo, 5 route, 6 track.
         */
        public void onClick (View v) {
            if (isActive) {
            	GeoItems tmp=(GeoItems)v.getTag();
            	if (tmp.getClass().equals(NavItem.class))
            	{
            		NavItem tmpNav=(NavItem)tmp;
            		// The first URL, or an empty string when the item has none.
            		String url = (!tmpNav.getUrls().isEmpty())?((NavItem)tmp).getUrls().elementAt(0):"";
                    // Tide and current items open their own screens with startActivity, so no
                    // result comes back to the activity.
                    if (tmpNav.getCategoryId()==SubTypes.NAVTIDES)
                	{
                		Intent i = new Intent(activity, TideActivity.class);    			
                		Bundle qiBundle = new Bundle();                	
                		qiBundle.putInt("X", tmp.getX());	
                		qiBundle.putInt("Y", tmp.getY());
                		qiBundle.putString("scale", scale);
                		qiBundle.putString("TideURL", url);
                		i.putExtras(qiBundle);

            			activity.startActivity(i);		                    			
                	}
                	else if (tmpNav.getCategoryId()==SubTypes.NAVCURRENTS)
                	{
                		Intent i = new Intent(activity, CurrentActivity.class);	    			
            			Bundle qiBundle = new Bundle();    			
            			qiBundle.putInt("X", tmp.getX());	
            			qiBundle.putInt("Y", tmp.getY());
            			qiBundle.putString("scale", scale);
            			qiBundle.putString("CurrentURL", url);
            			i.putExtras(qiBundle);

            			activity.startActivity(i);		        			
                	}
                	else
                	{		                	

            		// Detailed info for every URL is fetched again synchronously at click time.
            		Intent i = new Intent(activity, QuickInfoDetails.class);

            		Bundle qiBundle = new Bundle();
            		String detInfos[]=new String[tmpNav.getUrls().size()];				
            		for (int x=0;x <detInfos.length;x++) 
            		{								
            			detInfos[x] = BrinotorApplication.getAppConfig().getNavManager().syncGetDetailedInfoForUrl(tmpNav.getUrls().elementAt(x),tmpNav.getName(),
            					tmpNav.geoPoint.x,tmpNav.geoPoint.y, isUgcOn);
            		}	            

                	// With no URLs, or an "error" reply for the first one, nothing is launched and
                	// only a log line is written.
                	if(detInfos != null && (detInfos.length == 0 || detInfos[0].equalsIgnoreCase("error")) )
            		{
            			Log.i(TAG,"No data");
            		}
            		else
                	{
            			qiBundle.putString("url", url);
            			qiBundle.putStringArray("detInfos", detInfos);
            			qiBundle.putInt("x", tmpNav.getX());
            			qiBundle.putInt("y", tmpNav.getY());	
                		// The item's index in the shared vector, or -1 if it is no longer there.
                		qiBundle.putInt("Position", items.indexOf(tmpNav));
                		qiBundle.putString("scale", scale);
                		// Items without a positive icon id send the empty icon instead.
                		if (tmpNav.getIconId()>0)
                			qiBundle.putInt("iconId", tmpNav.getIconId());
                		else
                			qiBundle.putInt("iconId", R.drawable.nil_icon);
                		
                		qiBundle.putInt("subtype",tmpNav.getSubType());
                		qiBundle.putString("category",tmpNav.getCategory());
                		qiBundle.putInt("categoryId",tmpNav.getCategoryId());
                		qiBundle.putString("name", tmpNav.getName());
                		qiBundle.putInt("dbId", tmpNav.dbId);
                		
                		// The bitmap goes through a static setter instead of the Bundle, and null
                		// is passed when the item has none.
                		Bitmap icon = tmpNav.fetchAndGetBitmap();
                		if ( icon!= null )
            				QuickInfoDetails.setIconBitmap(icon);
            			else
            				QuickInfoDetails.setIconBitmap(null);
                		

                		i.putExtras(qiBundle);
    	    			activity.startActivityForResult(i,3);                			
                	}
            	  }        			            	                                   
            	}
            	else if (tmp.getClass().equals(GeoIcon.class))
            	{
            		Intent i = new Intent(activity, AddMarkerActivity.class);
	    			GeoIcon gi=(GeoIcon)tmp;
	    			Bundle qiBundle = new Bundle();
	    			qiBundle.putInt("dbId", gi.dbId);
	    			qiBundle.putInt("XCoord", gi.getX());
	    			qiBundle.putInt("YCoord", gi.getY());
	    			qiBundle.putString("scale", scale);
	    			i.putExtras(qiBundle);
	    			activity.startActivityForResult(i,1);        
            	}
            	else if (tmp.getClass().equals(GeoPhoto.class))
            	{
            		Intent i = new Intent(activity, PhotoActivity.class);
                	Bundle qiBundle = new Bundle();			    			                	
        			GeoPhoto photo = (GeoPhoto)tmp;
        			qiBundle.putInt("dbId", tmp.dbId);
        			qiBundle.putInt("XCoord", tmp.getX());
        			qiBundle.putInt("YCoord", tmp.getY());
        			qiBundle.putDouble("altitude", photo.getAltitude());     
        			qiBundle.putString("path", photo.getPhotoPath());
        			qiBundle.putString("Name", photo.getName());
        			qiBundle.putString("descr", photo.getDescr());
        			// The photo date is formatted for the device's 12- or 24-hour setting.
        			qiBundle.putString("Date", photo.getDate(DateFormat.is24HourFormat(activity)));
        			qiBundle.putString("scale", scale);
        			i.putExtras(qiBundle);
        			activity.startActivityForResult(i,4);			  			    				    						    			    					
            	}
            	else if (tmp.getClass().equals(Route.class))
            	{            		
            		// Route and track screens receive only the database id and scale and load the
            		// rest themselves.
            		Intent i = new Intent(activity, RouteDetailsActivity.class);
        			Bundle qiBundle = new Bundle();
        			qiBundle.putInt("dbId",tmp.dbId);    			
        			qiBundle.putString("scale", scale);
        			i.putExtras(qiBundle);
        			activity.startActivityForResult(i,5);        			
            	}
            	else if (tmp.getClass().equals(TrackItem.class))
            	{            		
            		Intent i = new Intent(activity, TrackDetailsActivity.class);
        			Bundle qiBundle = new Bundle();
        			qiBundle.putInt("dbId",tmp.dbId);    			
        			qiBundle.putString("scale", scale);
        			i.putExtras(qiBundle);
        			activity.startActivityForResult(i,6);        			
            	}
        	}       	
        }    
    }    
}
