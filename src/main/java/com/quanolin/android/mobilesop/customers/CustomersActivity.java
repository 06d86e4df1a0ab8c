/*
 * Shows customer rows from the local poses table in three panes of a ViewFlipper: a customer list
 * filtered by category and search text, the route list for one chosen day, and a map of customer
 * positions. Each load runs in an AsyncTask whose background stage builds SQL into a shared cursor
 * field and whose finish stage refreshes the matching adapter. A per-task sStart flag blocks a
 * second run and makes the adapters show a single placeholder row while loading. Long clicks and
 * map taps fill dataOper, which the route-operation dialogs carry through to an insert into
 * operations_route_head. The database closes only after onDestroy, once no task is still running.
 */
package com.quanolin.android.mobilesop.customers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ViewFlipper;

import com.quanolin.android.mobilesop.R;
import com.quanolin.android.mobilesop.calendar.CalendarActivity;
import com.quanolin.android.mobilesop.calendar.DayAdditionalInfo;
import com.quanolin.android.mobilesop.customer_info.CustomerInfoActivity;
import com.quanolin.android.mobilesop.customer_info.EditCustomerInfoActivity;
import com.quanolin.android.mobilesop.db.DBMain;
import com.quanolin.android.mobilesop.db.SpinnerDB;
import com.quanolin.android.mobilesop.db.ValuesDB;
import com.quanolin.android.mobilesop.preferences.SetupPreferencesActivity;
import com.quanolin.android.mobilesop.utils.AppLocale;
import com.quanolin.android.mobilesop.utils.BatteryInfo;
import com.quanolin.android.mobilesop.utils.DeviceDisplayMetrics;
import com.quanolin.android.mobilesop.utils.DeviceID;
import com.quanolin.android.mobilesop.utils.DeviceLocationManager;
import com.quanolin.android.mobilesop.utils.DisplayErrorHandler;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The Class CustomersActivity.
 */
public class CustomersActivity extends MapActivity implements OnClickListener {

	/**
	 * The Class dataForOperation.
	 */
	private class dataForOperation {

		/** The cursor. */
		private Cursor cursor = null;

		/** The position. */
		private int position = -1;

		/** The operation. */
		private int operation = 0;

		/** The date. */
		private String date = "";

		/** The time. */
		private String time = "";

		/**
		 * Instantiates a new data for operation.
		 *
		 * @param cursor the cursor
		 * @param position the position
		 */
		dataForOperation(Cursor cursor, int position) {
			// Holds a reference to the cursor object itself, not a copy of the row, so the save
			// stage reads the row again later through moveToPosition. The operation starts at 0,
			// and date and time start as empty strings. Those empty strings are what a delete
			// saves, because its confirm dialog has no pickers.
			super();
			this.cursor = cursor;
			this.position = position;
			this.operation = 0;
		}

		/**
		 * Gets the cursor.
		 *
		 * @return the cursor
		 */
		public Cursor getCursor() {
			return this.cursor;
		}

		/**
		 * Gets the position.
		 *
		 * @return the position
		 */
		public int getPosition() {
			return this.position;
		}

		/**
		 * Sets the operation.
		 *
		 * @param operation the new operation
		 */
		public void setOperation(int operation) {
			// processRouteOperation sets 1 for add, 2 for delete and 3 for a new time.
			// saveRouteData_AsyncStage then writes this one number into oper_id, oper_code and
			// oper_type.
			this.operation = operation;
		}

		/**
		 * Gets the operation.
		 *
		 * @return the operation
		 */
		public int getOperation() {
			return this.operation;
		}

		/**
		 * Sets the date.
		 *
		 * @param date the new date
		 */
		public void setDate(String date) {
			// Receives dd.MM.yyyy text built from the DatePicker in RouteOperOkOnClickListener.
			// For example, day 7 with month index 2 gives 07.03 followed by the year.
			this.date = date;
		}

		/**
		 * Gets the date.
		 *
		 * @return the date
		 */
		public String getDate() {
			return this.date;
		}

		/**
		 * Sets the time.
		 *
		 * @param time the new time
		 */
		public void setTime(String time) {
			// Receives 24-hour HH:mm text from the TimePicker, padded by pad; hour 9 and minute 5
			// give 09:05.
			this.time = time;
		}

		/**
		 * Gets the time.
		 *
		 * @return the time
		 */
		public String getTime() {
			return this.time;
		}
	}

	/** The dialog dataloading key. */
	private static final int DIALOG_DATALOADING_KEY 	= 0;
	
	/** The dialog datasaving key. */
	private static final int DIALOG_DATASAVING_KEY 		= 1;

	/** The Constant OPERATIONS_LIST_DIALOG_ID. */
	private static final int OPERATIONS_LIST_DIALOG_ID 	= 2;

	/** The Constant MSG_SETUP. */
	private static final int MSG_SETUP 					= 1;

	/** The Constant MSG_CALENDAR. */
	private static final int MSG_CALENDAR 				= 2;

	/** The Constant MSG_CUSTOMER. */
	private static final int MSG_CUSTOMER 				= 3;

	/** The Constant MSG_NEW_CUSTOMER. */
	private static final int MSG_NEW_CUSTOMER 			= 4;

	/** The p m tag. */
	private static final String pmTAG 					= "CustomersActivity";

	/** The Constant ON_CUSTOMERS_LIST. */
	private static final int ON_CUSTOMERS_LIST 			= 0;

	/** The Constant ON_ROUTE_LIST. */
	private static final int ON_ROUTE_LIST 				= 1;

	/** The center title text. */
	private TextView centerTitleText 					= null;

	/** The left title text. */
	private TextView leftTitleText 						= null;

	/** The right title text. */
	private TextView rightTitleText 					= null;

	/** The flipper. */
	private ViewFlipper flipper 						= null;

	/** The cust list view. */
	private ListView custListView 						= null;

	/** The cust day route list view. */
	private ListView custDayRouteListView 				= null;

	/** The cust layout_1. */
	private LinearLayout custLayout1 					= null;

	/** The cust layout_2. */
	private LinearLayout custLayout2 					= null;

	/** The cust layout_3. */
	private LinearLayout custLayout3 					= null;

	/** The s category. */
	private Spinner sCategory 							= null;

	/** The items category. */
	private ArrayList<SpinnerDB> itemsCategory 			= null;

	/** The cust search layout1. */
	private LinearLayout custSearchLayout1 				= null;

	/** The cust search criteria. */
	private EditText custSearchCriteria 				= null;

	/** The day route date text. */
	private TextView dayRouteDateText 					= null;

	/** The flinger. */
	private final GestureDetector flingDetector 		= new GestureDetector(new CustomersActivityFlingDetector(this));

	/** The fling listener. */
	private final CustomersActivityFlingListener flingListener 	= new CustomersActivityFlingListener();

	/** The click listener. */
	private final CustomersActivityOnClickListener clickListener 	= new CustomersActivityOnClickListener();

	/** The m data base. */
	private DBMain mDataBase 							= null;
	
	/** The m cust cur. */
	private Cursor mCustCur 							= null;
	
	/** The s start init customers data flag. */
	private boolean sStartInitCustomersDataFlag 		= false;
	/**
	 * Set first thing in onDestroy. A task that finishes afterwards sees it, skips all dialog and
	 * adapter work, and calls closeDBIfIdle instead. log also stops showing alerts once it is set.
	 */
	private boolean mDestroyed 							= false;
	
	/** The s visible init customers data flag. */
	private boolean sVisibleInitCustomersDataFlag		= true;

	/** The m day route cur. */
	private Cursor mDayRouteCur 						= null;
	
	/** The s start init day route data flag. */
	private boolean sStartInitDayRouteDataFlag 			= false;
	
	/** The s visible init day route data flag. */
	private boolean sVisibleInitDayRouteDataFlag 		= true;

	/** The m row name_0. */
	private String mRowName_0 							= "";
	
	/** The m row name_1. */
	private String mRowName_1 							= "";
	
	/** The m row name_2. */
	private String mRowName_2 							= "";
	
	/** The m row name_3. */
	private String mRowName_3 							= "";
	
	/** The m row name_4. */
	private String mRowName_4 							= "";
	
	/** The m row name_5. */
	private String mRowName_5 							= "";

	/** The m category cur. */
	private Cursor mCategoryCur 						= null;
	
	/** The s start init calendar data flag. */
	private boolean sStartInitCalendarDataFlag 			= false;
	
	/** The s visible init calendar data flag. */
	private boolean sVisibleInitCalendarDataFlag 		= true;
	
	/** The m route info. */
	ArrayList<DayAdditionalInfo> mRouteInfo 			= null;
	
	/** The m cur search query. */
	private String mCurSearchQuery 						= "";
	
	/** The m cur category query. */
	private String mCurCategoryQuery 					= "";
	
	/** The m cur routre date query. */
	private String mCurRoutreDateQuery 					= "";
	
	/** The m route date. */
	private Calendar mRouteDate 						= null;

	/** The show row code. */
	private boolean showRowCode 						= false;
	
	/** The show row1. */
	private boolean showRow1 							= false;
	
	/** The show row2. */
	private boolean showRow2 							= false;
	
	/** The show row3. */
	private boolean showRow3 							= false;
	
	/** The show row4. */
	private boolean showRow4 							= false;
	
	/** The show row5. */
	private boolean showRow5 							= false;
	
	/** The m data load handler. */
	private Handler mDataLoadHandler 					= new Handler();
	
	/** The after load customers_ load day route. */
	private boolean afterLoadCustomers_LoadDayRoute 	= false;
	
	/** The map. */
	private MapView map 								= null;

	/** The map controller. */
	private MapController mapController 				= null;
	
	/** The where am i. */
	private MyLocationOverlay whereAmI 					= null;
	
	/** The loc listener. */
	private Runnable locListener 						= null; 
	
	/** The loc listener handler. */
	private Handler  locListenerHandler 				= null;

	/** The map items. */
	private MapItems mapItems 							= null;
	
	/** The m PM. */
	private PowerManager mPM 							= null;
	
	/** The m wl. */
	private WakeLock mWL 								= null;

	/** The allowed operations list. */
	private ArrayList<ValuesDB> allowedOperationsList 	= null;

	//----------------------------------
	/** The data oper. */
	private dataForOperation dataOper					= null; 
	
	/** The s start save route data flag. */
	private boolean sStartSaveRouteDataFlag 			= false;
	
	/** The s visible save route data flag. */
	private boolean sVisibleSaveRouteDataFlag 			= false;

	//----------------------------------

	/* (non-Javadoc)
	 * @see com.google.android.maps.MapActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView, or the custom title layout set just below
		// cannot be installed.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.customers);

		// Installs the three-part title bar whose left and right texts act as buttons for the
		// previous and next pane.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customers_title);

		centerTitleText = (TextView) findViewById(R.id.title_center);
		leftTitleText   = (TextView) findViewById(R.id.title_left);
		rightTitleText  = (TextView) findViewById(R.id.title_right);
		
		// Both title texts share clickListener, which maps a tap on the left text to
		// onPrevSwipeRequested and a tap on the right text to onNextSwipeRequested.
		leftTitleText.setOnClickListener( clickListener );
		rightTitleText.setOnClickListener( clickListener );

		centerTitleText.setText(getString(R.string.titleCustomers));
		leftTitleText.setText(getString(R.string.titleLeft, getString(R.string.titleMap)));
		rightTitleText.setText(getString(R.string.titleRight, getString(R.string.titleRoute)));

		flipper = (ViewFlipper) findViewById(R.id.details);

		custLayout1   = (LinearLayout) findViewById(R.id.cust_layout_1);
		custLayout2   = (LinearLayout) findViewById(R.id.cust_layout_2);
		custLayout3   = (LinearLayout) findViewById(R.id.cust_layout_3);

		custListView = (ListView) findViewById(R.id.cust_list);
		custDayRouteListView = (ListView) findViewById(R.id.dayroute_cust_list);

		// Touches on both lists go to flingDetector, so a wide horizontal swipe over a list
		// changes the pane instead of only scrolling the list.
		custListView.setOnTouchListener(flingListener);
		custListView.setOnItemClickListener( new CustomerListOnItemClickListener(this) );
		custListView.setOnItemLongClickListener( new CustomerListOnItemLongClickListener(this) );
		
		custDayRouteListView.setOnTouchListener(flingListener);
		custDayRouteListView.setOnItemClickListener( new DayRouteListOnItemClickListener(this) );
		custDayRouteListView.setOnItemLongClickListener( new DayRouteListOnItemLongClickListener(this) );

		sCategory = (Spinner) findViewById(R.id.spCategory);
		custSearchLayout1 = (LinearLayout) findViewById(R.id.cust_search_layout_1);
		custSearchCriteria = (EditText) findViewById(R.id.cust_search_criteria);
		
		findViewById(R.id.btSearchClear).setOnClickListener(this);
		
		// Map's Bottom Buttons
		findViewById(R.id.btMyLocation).setOnClickListener(this);
		findViewById(R.id.btZoomToSpan).setOnClickListener(this);
		
		// Keeps the screen on for this window. The dim wake lock created next is acquired only in
		// resumeLocation, so it is held only while the map pane is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mPM = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    mWL = mPM.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, pmTAG);

		// The database opened here is shared by every query and task in this activity. It is
		// closed only by closeDBIfIdle after destruction.
		mDataBase = new DBMain(this);
		mDataBase.openDB();
		
		// Typing on the keyboard in this activity starts a local search, which comes back through
		// onNewIntent as ACTION_SEARCH.
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		
		itemsCategory = new ArrayList<SpinnerDB>();
		
		// The first spinner entry has an empty id. Choosing it sets mCurCategoryQuery to an empty
		// string, which leaves the category condition out of the customers query.
		itemsCategory.add(new SpinnerDB("", getString(R.string.lb_all_categories)));
		// Categories are read synchronously on the UI thread. Each row is copied into a SpinnerDB
		// and the cursor is closed at once, so nothing keeps it open.
		mCategoryCur = mDataBase.querySQL("SELECT categoryid, name FROM poses_category");
	    if ( mCategoryCur.moveToFirst()) {
	    	do {
	    		itemsCategory.add(new SpinnerDB(mCategoryCur.getString(0), mCategoryCur.getString(1)));
	    	} while ( mCategoryCur.moveToNext());
	    }
	    mCategoryCur.close();
	    
		ArrayAdapter<SpinnerDB> adapter = new ArrayAdapter<SpinnerDB>(this, android.R.layout.simple_spinner_item, itemsCategory);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    sCategory.setAdapter(adapter);
	    
	    sCategory.setOnItemSelectedListener(new CategorySpinnerOnItemSelectedListener(this));
		
		// The route date defaults to today. It is formatted as dd.MM.yyyy, which is the text
		// compared with dayroute_poses.date in the route query and split by
		// startCalendar_AsyncStage.
		if (mRouteDate == null) mRouteDate = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		mCurRoutreDateQuery = sdf.format(mRouteDate.getTime());
		
	    dayRouteDateText = (TextView) findViewById(R.id.day_route_date);
		dayRouteDateText.setText(mCurRoutreDateQuery);
		dayRouteDateText.setOnClickListener(this);

		// Both adapters read the shared cursor fields directly. Because those cursors are still
		// null here, each list first shows its single placeholder row.
		custListView.setAdapter(new CustomersAdapter(this));
		custDayRouteListView.setAdapter(new DayRouteAdapter(this));
		
		// Makes the next finished customers load also start the route-list load, through the post
		// in initCustomersList_FinishStage.
		afterLoadCustomers_LoadDayRoute = true;
		
		Intent queryIntent = getIntent();
		final String queryAction = queryIntent.getAction();
		// A launch by a search intent stores its query and loads the filtered list straight away.
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			doSearch(queryIntent);
			initCustomersList(true);
		}
		// Check and Handle Fake GPS
		if (SetupPreferencesActivity.getBlockFakeGPS(this) > 0) {
			DeviceLocationManager.checkFakeGPS(this, false);
		}

		// Builds the map pane now, although location work only starts when that pane is entered.
		initMap();
		
	}
	
	/**
	 * Inits the map.
	 */
	public void initMap() {
        // Sets up the map once: built-in zoom controls, street view, zoom level 15, the
        // my-location overlay, and then MapItems. MapItems is added after the location overlay, so
        // its markers are drawn later in the overlay list.
        map = (MapView)findViewById(R.id.map);
        
       	this.map.setBuiltInZoomControls( true );

        this.map.setSatellite(false);
        this.mapController = map.getController();
        this.mapController.setZoom(15); // Zoom 1 is world view
 
        this.whereAmI = new MyLocationOverlay(this, map);
        map.getOverlays().add(this.whereAmI);
        
        // ItemizedOverlay needs a marker with bounds. They are set to the image's own size here,
        // and draw later moves them with boundCenterBottom.
        Drawable marker = getResources().getDrawable(R.drawable.mapmarker);
        marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
        
        this.mapItems = new MapItems(this, marker);
        this.map.getOverlays().add(this.mapItems);

        this.map.postInvalidate();

        // Posting defers the first centring on the device location until after onCreate returns. A
        // null location from DeviceLocationManager leaves the map where it is.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                showLocation( DeviceLocationManager.getCurrentLocation() );
            }
        });
        
        // The null checks keep a single handler and runnable if initMap runs again. The runnable
        // only reposts itself every 10000 ms. resumeLocation starts that cycle and pauseLocation
        // removes it.
        if (this.locListenerHandler == null) this.locListenerHandler = new Handler();
		if (this.locListener == null) this.locListener = new Runnable() {
		    public void run() {
		        if (locListenerHandler != null) 
		        	locListenerHandler.postDelayed(locListener, 10000);
		    }
		};
	}
	
	/**
	 * Resume location.
	 */
	private void resumeLocation() {
		// Check and Handle Fake GPS
		if (SetupPreferencesActivity.getBlockFakeGPS(this) > 0) {
			DeviceLocationManager.checkFakeGPS(this, false);
		}

        // Rebuilds the markers from the current customers cursor each time the map pane is entered
        // or the activity resumes on it. The list may have been reloaded while another pane was
        // shown, because initCustomersList_FinishStage refreshes markers only when the map pane is
        // current.
        if (this.mapItems != null) {
	        if (this.map != null) this.map.removeAllViews();
	        this.mapItems.clearItems();
	        this.mapItems.updateItems();
        }
        
        if ( this.locListenerHandler != null && this.locListener != null)
        	this.locListenerHandler.postDelayed(this.locListener, 10000);
        
    	// Starts the overlay's own location updates. They are stopped again by disableMyLocation
    	// in pauseLocation.
    	if ( this.whereAmI != null) {
			this.whereAmI.enableMyLocation();
			this.whereAmI.runOnFirstFix(new Runnable() { 
	            public void run() { 
	            } 
	        });
    	}
    	// resumeLocation and pauseLocation are called in pairs: when entering and leaving the map
    	// pane, and from onResume and onPause only while the map pane is shown. That pairing keeps
    	// the wake lock's acquire and release counts balanced.
    	if ( mWL != null) mWL.acquire();
	}
	
	/**
	 * Pause location.
	 */
	private void pauseLocation() {
    	// Undoes resumeLocation: it releases the wake lock, stops the overlay's location updates
    	// and drops any pending run of locListener.
    	if ( mWL != null) mWL.release();
    	
    	if ( this.whereAmI != null) this.whereAmI.disableMyLocation();
    	if ( this.locListenerHandler != null && this.locListener != null)
    		this.locListenerHandler.removeCallbacks(this.locListener);
	}
	
	/**
	 * Show location.
	 *
	 * @param location the location
	 */
	private void showLocation( Location location) {
    	// GeoPoint takes integer microdegrees, so degrees are multiplied by 1E6 and truncated. For
    	// example, latitude 48.8584 becomes 48858400. A null location does nothing.
    	if ( location != null) {
		    GeoPoint myLocation = new GeoPoint(
		    		(int)(location.getLatitude() * 1E6),
		    		(int)(location.getLongitude() * 1E6));
		    
		    this.mapController.animateTo( myLocation );
    	}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		AppLocale.checkLocale(this);

		// Only the map pane has location work to resume. The list panes need nothing here, because
		// their data stays in the cursor fields.
		View currView = flipper.getCurrentView();

		if ( currView == this.custLayout3) {
			resumeLocation();
		}
	}

	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();

		View currView = flipper.getCurrentView();

		if ( currView == this.custLayout3) {
			pauseLocation();
		}
	}

	/* (non-Javadoc)
	 * @see com.google.android.maps.MapActivity#isLocationDisplayed()
	 */
	@Override
	protected boolean isLocationDisplayed() {
		// Reports to MapActivity whether the my-location overlay is currently active.
		return this.whereAmI.isMyLocationEnabled();
	}

	/* (non-Javadoc)
	 * @see com.google.android.maps.MapActivity#isRouteDisplayed()
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        
        Intent queryIntent = newIntent;

        final String queryAction = queryIntent.getAction();
        // Every new intent reloads the customers list. Only a search intent replaces
        // mCurSearchQuery, so any other intent reloads with the search text already stored.
        if (Intent.ACTION_SEARCH.equals(queryAction)) {
            doSearch(queryIntent);
            initCustomersList(true);
        } else {
        	initCustomersList(true);
        }

		
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// The flag is set before the check, so closeDBIfIdle can act now if no task is running.
		// Otherwise it is left to the last task to finish.
		mDestroyed = true;
		closeDBIfIdle();
		super.onDestroy();
	}

	private void closeDBIfIdle() {
		// Returns unless the activity is destroyed and none of the four tasks is running. For
		// example, if a route load is still running at destroy time, this returns at once. That
		// load's onPostExecute clears its flag and calls back here, and then the cursors and the
		// database are closed.
		if ( !mDestroyed || sStartInitCustomersDataFlag || sStartInitDayRouteDataFlag
				|| sStartInitCalendarDataFlag || sStartSaveRouteDataFlag) return;
		if ( mCustCur != null) mCustCur.close();
		if ( mDayRouteCur != null) mDayRouteCur.close();
		mDataBase.closeDB();
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v) {
		int id = v.getId();
		
		// Clearing the search drops the stored query and reloads. initCustomersList then hides the
		// search bar because the query is empty.
		if (id == R.id.btSearchClear) {
			mCurSearchQuery = "";
			initCustomersList(true);
			return;
		}
		
		// Tapping the route date first collects per-day route counts in a task, and only then
		// opens the calendar.
		if (id == R.id.day_route_date) {
			startCalendar();
			return;
		}
		
		// Map's Bottom Buttons
		if (id == R.id.btMyLocation) {
			// Recenters on the latest device location. showLocation ignores a null location.
			if ( this.mapController != null) {
				this.showLocation( DeviceLocationManager.getCurrentLocation() );
			}
			return;
		}
		
		if (id == R.id.btZoomToSpan) {
			if ( this.mapController != null) {
				// The size check ensures getSpanCenter has at least one point. For example,
				// markers at latitudes 10000000 and 12000000 E6 give a latitude span of 2000000
				// and a centre of 11000000.
				if ( this.mapItems != null && this.mapItems.size() > 0) {
					this.mapController.zoomToSpan(this.mapItems.getLatSpanE6(), this.mapItems.getLonSpanE6());
					this.mapController.animateTo(this.mapItems.getSpanCenter());
				}
			}
			return;
		}
		
	}

	/**
	 * Start calendar.
	 */
	public void startCalendar() {
		// Starts each calendar request with a fresh list, which the background stage fills. No
		// task starts while one is already running.
		mRouteInfo = new ArrayList<DayAdditionalInfo>();

		if (!sStartInitCalendarDataFlag) {
			new InitCalendarData().execute();
		}
	}
	  	
    /**
     * Start calendar_ async stage.
     */
    public void startCalendar_AsyncStage() {
    	// Guards against being run without the database or the list that startCalendar creates.
    	if ( mDataBase == null ||  mRouteInfo == null) return;
    	
    	// Returns one row per stored route date, holding the number of route entries for that date
    	// and the sum of their processed values.
    	Cursor DayRouteInfoCur = mDataBase.querySQL("select drp.date, count(*), sum(processed) from dayroute_poses drp group by drp.date");
    	
    	try {
    	if ( DayRouteInfoCur.moveToFirst()) {

			do {
				DayAdditionalInfo temp = new DayAdditionalInfo();
				// Expects dates stored as dd.MM.yyyy. The month has 1 subtracted because Calendar
				// months count from zero. A malformed date throws out of the loop; the finally
				// block still closes the cursor, and InitCalendarData reports the exception
				// through log.
				String date [] = DayRouteInfoCur.getString(0).split("\\.");
				temp.setDay( Integer.parseInt( date[0].trim()));
				temp.setMonth( Integer.parseInt( date[1].trim()) - 1);
				temp.setYear( Integer.parseInt( date[2].trim()));
				
				// The text shown for a day is the entry count and the processed sum. For example,
				// 8 route entries with 3 processed give 8/3.
				temp.setStrAdditionalInfo(DayRouteInfoCur.getString(1) + "/" + DayRouteInfoCur.getString(2));
				
				mRouteInfo.add(temp);

			} while ( DayRouteInfoCur.moveToNext() );

    	}
    	} finally {
    	// The cursor is closed whether the loop ends normally or by an exception.
    	DayRouteInfoCur.close();
    	}
    }

    /**
     * Start calendar_ finish stage.
     */
    public void startCalendar_FinishStage() {
    	try {
	    	// Opens the calendar on the current route date and passes the per-day info list. The
	    	// chosen date comes back in onActivityResult under MSG_CALENDAR.
	    	Intent calendar = new Intent(this, CalendarActivity.class);
	        calendar.putExtra("year",  mRouteDate.get(Calendar.YEAR));
	        calendar.putExtra("month", mRouteDate.get(Calendar.MONTH));
	        calendar.putExtra("day",   mRouteDate.get(Calendar.DAY_OF_MONTH));
	        calendar.putParcelableArrayListExtra("com.quanolin.android.mobilesop.calendar.DayAdditionalInfo", mRouteInfo);
	        startActivityForResult(calendar, MSG_CALENDAR);
    	} catch (Exception e) {
    		DisplayErrorHandler.displayError(this, e.toString());
    	}
    }

	/**
	 * Do search.
	 *
	 * @param queryIntent the query intent
	 */
	public void doSearch(Intent queryIntent) {
		// The query extra becomes the filter for the next customers load. It is also recorded as a
		// recent search suggestion.
		mCurSearchQuery = queryIntent.getStringExtra("query");
        
		CustomersRecentSuggestionsProvider.saveCustomersRecentSuggestionsData(this, mCurSearchQuery, null);

	}

    /**
     * The Class CustomersActivityFlingDetector.
     */
    private class CustomersActivityFlingDetector extends SimpleOnGestureListener {
    	
    	/** The SWIP e_ min distanc e_ factor. */
    	static final double SWIPE_MIN_DISTANCE_FACTOR = 0.8;
    	
    	/** The SWIP e_ ma x_ of f_ path_ factor. */
    	static final double SWIPE_MAX_OFF_PATH_FACTOR = 0.2;
    	
    	/** The SWIP e_ threshol d_ velocity. */
    	static final int SWIPE_THRESHOLD_VELOCITY = 200;
        
        /** The context. */
        private Context context;

        /**
         * Instantiates a new customers activity fling detector.
         *
         * @param c the context
         */
        CustomersActivityFlingDetector(Context c) {
            // Keeps the context so each fling can be measured against the current display size.
            this.context = c;
        }

        /* (non-Javadoc)
         * @see android.view.GestureDetector.SimpleOnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float)
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
          try {
        	// A gesture is rejected as a swipe if its vertical travel is more than 20% of the
        	// display height or more than half its horizontal travel. For example, on a display
        	// 800 pixels high, vertical travel above 160 pixels is rejected.
        	if ( Math.abs(e1.getY() - e2.getY()) > 
				( (int) (DeviceDisplayMetrics.getDisplayHeight(this.context)*SWIPE_MAX_OFF_PATH_FACTOR) ) || 
				Math.abs(e1.getY() - e2.getY()) > Math.abs(e1.getX() - e2.getX())/2 ) {
				return false;
			}
            // right to left swipe
            if(e1.getX() - e2.getX() > ((int) (DeviceDisplayMetrics.getDisplayWidth(this.context)*SWIPE_MIN_DISTANCE_FACTOR)) && 
            		Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            	// A swipe must travel more than 80% of the display width and exceed 200 in
            	// horizontal velocity. On a 480-pixel-wide display the travel must be more than
            	// 384 pixels.
            	onNextSwipeRequested();                
                return true;
            }  else if (e2.getX() - e1.getX() > ((int) (DeviceDisplayMetrics.getDisplayWidth(this.context)*SWIPE_MIN_DISTANCE_FACTOR)) && 
            		Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            	// The same distance and speed limits apply in the other direction, and a
            	// qualifying swipe moves to the previous pane.
            	onPrevSwipeRequested();
            	return true;
            }  
          } catch (Throwable e) {
            // Any failure while measuring, such as a missing start event, counts as no fling, so
            // the touch is not consumed.
            return false;
          }
          return false;
        }
      }

    
    /**
     * The Class CustomersActivityFlingListener.
     */
    private class CustomersActivityFlingListener implements OnTouchListener {
    	
	    /* (non-Javadoc)
    	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	     */
	    public boolean onTouch(View v, MotionEvent evt) {
	    
	        // Returns true only when the detector handled the event, so ordinary taps and
	        // scrolling still reach the list.
	        return flingDetector.onTouchEvent(evt);
	      }
	    }

    /**
     * The Class CustomersActivityOnClickListener.
     */
    private class CustomersActivityOnClickListener implements OnClickListener {

		/* (non-Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		public void onClick(View v) {
			
			// Each side of the title moves one pane in its direction, the same as a swipe.
			if ( v == leftTitleText) {
				onPrevSwipeRequested();
			} else if ( v == rightTitleText) {
				onNextSwipeRequested();
			}
		}
		
	}

    /**
	 * Inits the customers list.
	 *
	 * @param visible the visible
	 */
	public void initCustomersList(boolean visible) {
		
		// The visible flag decides whether the task shows and removes the loading dialog.
		sVisibleInitCustomersDataFlag = visible;
		// Closed before the reload; until the new cursor arrives the adapter shows the placeholder
		// row. A cursor stored by a load still running is left for that load to show.
		if ( !sStartInitCustomersDataFlag && mCustCur != null) {
			mCustCur.close();
			mCustCur = null;
		}

		// The search bar is shown only while a search query is stored, and it displays that query.
		if (mCurSearchQuery.length() > 0) {
			custSearchCriteria.setText(mCurSearchQuery);
			custSearchLayout1.setVisibility(View.VISIBLE);
		} else {
			custSearchCriteria.setText("");
			custSearchLayout1.setVisibility(View.GONE);
		}

		// While a customers load is running, no second task starts. The running task's finish
		// stage refreshes the list.
		if (!sStartInitCustomersDataFlag) {
			new InitCustomersData().execute();
		}
	}	  	

    /**
     * Inits the customers list_ async stage.
     */
    public void initCustomersList_AsyncStage() {

		// Runs on the background thread. It resets the row names and show flags that
		// CustomersAdapter, DayRouteAdapter and MapItems all read, then sets them again from the
		// setup preferences.
		showRowCode = SetupCustListActivity.getCodeRowState(this);
    	
		mRowName_0 = "";
		mRowName_1 = "";
		mRowName_2 = "";
		mRowName_3 = "";
		mRowName_4 = "";
		mRowName_5 = "";
		showRow1 = false;
		showRow2 = false;
		showRow3 = false;
		showRow4 = false;
		showRow5 = false;
		
		// Each preference gives the suffix of a poses column for one display row. Row 0 is always
		// queried, and rows 1 to 5 are optional.
		String row0 = SetupCustListActivity.getDataRowForRow(this, "0");
		String row1 = SetupCustListActivity.getDataRowForRow(this, "1");
		String row2 = SetupCustListActivity.getDataRowForRow(this, "2");
		String row3 = SetupCustListActivity.getDataRowForRow(this, "3");
		String row4 = SetupCustListActivity.getDataRowForRow(this, "4");
		String row5 = SetupCustListActivity.getDataRowForRow(this, "5");

		// An optional row is shown only when both its attr_ column and its attr_..._case column
		// exist in poses, so the query never names a missing column.
		if( row1 != "0" ) {
			if ( mDataBase.checkTable_forField("poses", "attr_" + row1) &&
			mDataBase.checkTable_forField("poses", "attr_" + row1 + "_case")) {
				showRow1 = true;
			}
		}
		if( row2 != "0" ) {
			if ( mDataBase.checkTable_forField("poses", "attr_" + row2) &&
			mDataBase.checkTable_forField("poses", "attr_" + row2 + "_case")) {
				showRow2 = true;
			}
		}
		if( row3 != "0" ) {
			if ( mDataBase.checkTable_forField("poses", "attr_" + row3) &&
			mDataBase.checkTable_forField("poses", "attr_" + row3 + "_case")) {
				showRow3 = true;
			}
		}
		if( row4 != "0" ) {
			if ( mDataBase.checkTable_forField("poses", "attr_" + row4) &&
			mDataBase.checkTable_forField("poses", "attr_" + row4 + "_case")) {
				showRow4 = true;
			}
		}
		if( row5 != "0" ) {
			if ( mDataBase.checkTable_forField("poses", "attr_" + row5) &&
			mDataBase.checkTable_forField("poses", "attr_" + row5 + "_case")) {
				showRow5 = true;
			}
		}
		
		// Column names are stored here exactly as the query selects them, so the adapters can find
		// them with getColumnIndex.
		mRowName_0 = "attr_" + row0;
		if( showRow1) mRowName_1 = "attr_" + row1;
		if( showRow2) mRowName_2 = "attr_" + row2;
		if( showRow3) mRowName_3 = "attr_" + row3;
		if( showRow4) mRowName_4 = "attr_" + row4;
		if( showRow5) mRowName_5 = "attr_" + row5;

		// For example, with row0 1, row1 2 shown and the code off, the query selects posid, code,
		// latitude, longitude, attr_1, attr_2, then attr_1_case||' '||attr_2_case AS searchstr,
		// and it ends with ORDER BY p.attr_1.
		String query = "SELECT p.posid, p.code, p.latitude, p.longitude, p.attr_" + row0;
		if (showRow1) query += ", p.attr_" + row1;
		if (showRow2) query += ", p.attr_" + row2;
		if (showRow3) query += ", p.attr_" + row3;
		if (showRow4) query += ", p.attr_" + row4;
		if (showRow5) query += ", p.attr_" + row5;
		
		// searchstr joins the _case columns of every shown row with spaces, and adds the code when
		// it is shown. The search condition below matches against this combined text.
		query += ", p.attr_" + row0 + "_case";
		if (showRow1) query += "||' '||p.attr_" + row1 + "_case";
		if (showRow2) query += "||' '||p.attr_" + row2 + "_case";
		if (showRow3) query += "||' '||p.attr_" + row3 + "_case";
		if (showRow4) query += "||' '||p.attr_" + row4 + "_case";
		if (showRow5) query += "||' '||p.attr_" + row5 + "_case";
		if (showRowCode) query += "||' '||p.code";
		
		query += " AS searchstr FROM poses as p";
	    // Rows whose state is N are never listed.
	    query += " where p.state <> 'N' ";
		
		// The category id goes through sqlLiteral, so it is quoted and escaped. For example, an id
		// of 5 becomes '5'.
		if (mCurCategoryQuery.length()>0)
			query += " and categoryid = " + sqlLiteral(mCurCategoryQuery);
			
		// Quotes in the search text are doubled to keep the SQL literal intact
		if (mCurSearchQuery.length() > 0)
			query += " and searchstr like '%" + mCurSearchQuery.toUpperCase().replace("'", "''") + "%'";

		// The list is sorted by the first display column.
		query += " ORDER BY p.attr_" + row0;

		// The cursor is set only when the row-0 columns exist. Otherwise mCustCur stays null from
		// initCustomersList, and the list shows its placeholder row.
		if ( mDataBase.checkTable_forField("poses", "attr_" + row0) &&
		mDataBase.checkTable_forField("poses", "attr_" + row0 + "_case")) {
			mCustCur = mDataBase.querySQL(query);
		}
	}

	/**
	 * Inits the customers list_ finish stage.
	 */
	public void initCustomersList_FinishStage() {

		((CustomersAdapter)custListView.getAdapter()).notifyDataSetChanged();

		// With the map pane shown, its markers are rebuilt from the new cursor too.
		if (flipper.getCurrentView() == this.custLayout3 && this.mapItems != null) {
			// The map markers are refreshed only when the map pane is current. Otherwise
			// resumeLocation rebuilds them when the map pane is entered.
			this.mapItems.updateItems();
			this.map.invalidate();
		}

		/***
		 * Check if Route List should be populated after Customers List is ready
		 */
        mDataLoadHandler.post(new Runnable() {
			public void run() {
				// The flag is cleared before the call so the route load runs once per request.
				// Posting also makes it start after this finish stage has returned.
				if ( afterLoadCustomers_LoadDayRoute ) {
					// Reset flag
					afterLoadCustomers_LoadDayRoute = false;
					// Load Route List
					initCustomersDayRouteList(true);
				}
			}
		});

		
	}

	/**
	 * Inits the customers day route list.
	 *
	 * @param visible the visible
	 */
	public void initCustomersDayRouteList(boolean visible) {

		// Same pattern as initCustomersList. The visible flag controls the loading dialog, and no
		// second task starts while one is running.
		sVisibleInitDayRouteDataFlag = visible;
		// A cursor stored by a load still running is left for that load to show.
		if ( !sStartInitDayRouteDataFlag && mDayRouteCur != null) {
			mDayRouteCur.close();
			mDayRouteCur = null;
		}

		if (!sStartInitDayRouteDataFlag) {
			new InitDayRouteData().execute();
		}
	}	  	

    /**
     * Inits the customers day route list_ async stage.
     */
    public void initCustomersDayRouteList_AsyncStage() {

		// Repeats the row setup of the customers stage, because both stages write the same shared
		// fields. Whichever load ran last decides the row names and flags that both lists and the
		// map use.
		showRowCode = SetupCustListActivity.getCodeRowState(this);
    	
		mRowName_0 = "";
		mRowName_1 = "";
		mRowName_2 = "";
		mRowName_3 = "";
		mRowName_4 = "";
		mRowName_5 = "";
		showRow1 = false;
		showRow2 = false;
		showRow3 = false;
		showRow4 = false;
		showRow5 = false;
		
		String row0 = SetupCustListActivity.getDataRowForRow(this, "0");
		String row1 = SetupCustListActivity.getDataRowForRow(this, "1");
		String row2 = SetupCustListActivity.getDataRowForRow(this, "2");
		String row3 = SetupCustListActivity.getDataRowForRow(this, "3");
		String row4 = SetupCustListActivity.getDataRowForRow(this, "4");
		String row5 = SetupCustListActivity.getDataRowForRow(this, "5");

		if( row1 != "0" ) {
			if ( mDataBase.checkTable_forField("poses", "attr_" + row1) &&
			mDataBase.checkTable_forField("poses", "attr_" + row1 + "_case")) {
				showRow1 = true;
			}
		}
		if( row2 != "0" ) {
			if ( mDataBase.checkTable_forField("poses", "attr_" + row2) &&
			mDataBase.checkTable_forField("poses", "attr_" + row2 + "_case")) {
				showRow2 = true;
			}
		}
		if( row3 != "0" ) {
			if ( mDataBase.checkTable_forField("poses", "attr_" + row3) &&
			mDataBase.checkTable_forField("poses", "attr_" + row3 + "_case")) {
				showRow3 = true;
			}
		}
		if( row4 != "0" ) {
			if ( mDataBase.checkTable_forField("poses", "attr_" + row4) &&
			mDataBase.checkTable_forField("poses", "attr_" + row4 + "_case")) {
				showRow4 = true;
			}
		}
		if( row5 != "0" ) {
			if ( mDataBase.checkTable_forField("poses", "attr_" + row5) &&
			mDataBase.checkTable_forField("poses", "attr_" + row5 + "_case")) {
				showRow5 = true;
			}
		}
		
		mRowName_0 = "attr_" + row0;
		if( showRow1) mRowName_1 = "attr_" + row1;
		if( showRow2) mRowName_2 = "attr_" + row2;
		if( showRow3) mRowName_3 = "attr_" + row3;
		if( showRow4) mRowName_4 = "attr_" + row4;
		if( showRow5) mRowName_5 = "attr_" + row5;

		// The route query selects routeid, posid, code, the display columns, visittime and
		// processed. It has no latitude, longitude or searchstr, so these rows are never used for
		// map markers.
		String query = "SELECT drp.routeid, p.posid, p.code, p.attr_" + row0;
		if (showRow1) query += ", p.attr_" + row1;
		if (showRow2) query += ", p.attr_" + row2;
		if (showRow3) query += ", p.attr_" + row3;
		if (showRow4) query += ", p.attr_" + row4;
		if (showRow5) query += ", p.attr_" + row5;
		
		query += ", drp.visittime, drp.processed FROM poses as p inner join dayroute_poses as drp on p.posid = drp.posid";
		// The date literal comes from SimpleDateFormat as dd.MM.yyyy, so it contains only digits
		// and dots. It must equal the stored drp.date text for rows to match.
		query += " WHERE drp.date = '" + mCurRoutreDateQuery + "'"; 

		// Entries for the day are listed in visittime order.
		query += " ORDER BY drp.visittime ASC";

		// The same column guard as the customers stage applies. If the row-0 columns are missing,
		// mDayRouteCur stays null and the list shows its placeholder.
		if ( mDataBase.checkTable_forField("poses", "attr_" + row0) &&
		mDataBase.checkTable_forField("poses", "attr_" + row0 + "_case")) {
			mDayRouteCur = mDataBase.querySQL(query);
		}
	}

	/**
	 * Inits the customers day route list_ finish stage.
	 */
	public void initCustomersDayRouteList_FinishStage() {

		((DayRouteAdapter)custDayRouteListView.getAdapter()).notifyDataSetChanged();
		
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    // The menu is built once. onPrepareOptionsMenu adjusts it each time it opens, according to
	    // the current pane.
	    inflater.inflate(R.menu.customersactivity_menu, menu);
		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check Flipper and show the menu items for the current view
		View currView = flipper.getCurrentView();
		
		// Map View
		if ( currView == this.custLayout3 ) {
			// The map pane offers neither search nor list setup. The route pane hides search but
			// keeps setup, and the customer pane shows both.
			menu.findItem(R.id.menu_search).setVisible(false);
			menu.findItem(R.id.menu_search).setEnabled(false);
			menu.findItem(R.id.menu_custlist_setup).setVisible(false);
			menu.findItem(R.id.menu_custlist_setup).setEnabled(false);
		} else if ( currView == this.custLayout2 ) {
			// Route List View
			menu.findItem(R.id.menu_search).setVisible(false);
			menu.findItem(R.id.menu_search).setEnabled(false);
			menu.findItem(R.id.menu_custlist_setup).setVisible(true);
			menu.findItem(R.id.menu_custlist_setup).setEnabled(true);
		} else {
			// Customers List View
			menu.findItem(R.id.menu_search).setVisible(true);
			menu.findItem(R.id.menu_search).setEnabled(true);
			menu.findItem(R.id.menu_custlist_setup).setVisible(true);
			menu.findItem(R.id.menu_custlist_setup).setEnabled(true);
		}

		// Check for New Customers privileges
		menu.findItem(R.id.menu_new_cust).setEnabled( mDataBase.isOperationEnabled(2) );
		
		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// super is called first and its result is ignored. The item id alone decides what this
		// method returns.
		super.onOptionsItemSelected(item);
		int itemId = item.getItemId();
		if (itemId == R.id.menu_search) {
			onSearchRequested();
			return true;

		} else if (itemId == R.id.menu_custlist_setup) {
			// When setup returns, onActivityResult reloads both lists with the new row choices.
			Intent i = new Intent(this, SetupCustListActivity.class);
			startActivityForResult(i, MSG_SETUP);
			return true;
			
		} else if (itemId == R.id.menu_new_cust) {
			// Start New Customer Activity
			startNewCustomer();
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    		
    	// Returning from list setup reloads the customers list and then the route list, whatever
    	// the result code is.
    	if (requestCode == MSG_SETUP) {
    		
    		// When returns from SetupCustListActivity
    		
    		afterLoadCustomers_LoadDayRoute = true;
    		initCustomersList(true);
    
    	} else if (requestCode == MSG_CALENDAR) {
        	// When returns from CalendarActivity
        	if (resultCode == RESULT_OK) {
	        	try {
	        		// A missing extra reads as 0. The calendar's month is used directly, so it is
	        		// zero-based like Calendar months.
	        		int year  = data.getIntExtra("year", 0);
	        		int month = data.getIntExtra("month", 0);
	        		int day   = data.getIntExtra("day", 0);
	        		
	        		if (mRouteDate == null) mRouteDate = Calendar.getInstance();
	        		mRouteDate.set(Calendar.YEAR, year);
	        		mRouteDate.set(Calendar.MONTH, month);
	        		mRouteDate.set(Calendar.DAY_OF_MONTH, day);
	        		
	        		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
	        		mCurRoutreDateQuery = sdf.format(mRouteDate.getTime());

	    		    // The shown date and the query date are updated together, so the route list
	    		    // reloads for the date that is displayed.
	    		    dayRouteDateText = (TextView) findViewById(R.id.day_route_date);
	    			dayRouteDateText.setText(mCurRoutreDateQuery);
	        	} catch (Exception e) {
	        		DisplayErrorHandler.displayError(this, e.toString());
	        	}
    		    
		    	// The route list reloads for any OK result, even when the date update above failed
		    	// and reported an error.
		    	initCustomersDayRouteList(true);
			
        	}

    	} else if (requestCode == MSG_CUSTOMER && resultCode == RESULT_OK) {
        	// When returns from CustomerInfoActivity

    		// Requery Current Lists
    		afterLoadCustomers_LoadDayRoute = true;
    		// After an OK result from customer info, both lists reload: the customers list first,
    		// then the route list through the chaining flag. Any other request code, including
    		// MSG_NEW_CUSTOMER, leaves the lists as they are.
    		initCustomersList(true);
	        
    	}
		
    }

	/* (non-Javadoc)
	 * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent touchevent) {
		// Touches that no child view consumed also feed the fling detector, so swipes work outside
		// the lists.
		return this.flingDetector.onTouchEvent(touchevent);
	}

	/**
	 * On next swipe requested.
	 */
	private void onNextSwipeRequested() {
        // Get old view
        View oldView = flipper.getCurrentView();

        // The animations are set before showNext so the new pane slides in from the right.
        // ViewFlipper wraps from the last pane back to the first.
        flipper.setInAnimation(AnimationUtils.loadAnimation(flipper.getContext(), R.anim.push_left_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(flipper.getContext(), R.anim.push_left_out));

		flipper.showNext();		
		// Set Title Bar
		View currView = flipper.getCurrentView();
		
		// Customers View
		if (currView == this.custLayout1) {
			// Each branch sets the title texts for the new pane. The side texts name the panes
			// that a left or right move leads to.
			centerTitleText.setText(getString(R.string.titleCustomers));
			leftTitleText.setText(getString(R.string.titleLeft, getString(R.string.titleMap)));
			rightTitleText.setText(getString(R.string.titleRight, getString(R.string.titleRoute)));
			
			// Leaving the map pane stops location updates and releases the wake lock.
			if ( oldView == this.custLayout3) {
				pauseLocation();
			}
		} else if (currView == this.custLayout2) {
		// Route View
			centerTitleText.setText(getString(R.string.titleRoute));
			leftTitleText.setText(getString(R.string.titleLeft, getString(R.string.titleCustomers)));
			rightTitleText.setText(getString(R.string.titleRight, getString(R.string.titleMap)));

			if ( oldView == this.custLayout3) {
				pauseLocation();
			}
		} else if (currView == this.custLayout3) {
		// Map View
			centerTitleText.setText(getString(R.string.titleMap));
			leftTitleText.setText(getString(R.string.titleLeft, getString(R.string.titleRoute)));
			rightTitleText.setText(getString(R.string.titleRight, getString(R.string.titleCustomers)));

			// Entering the map pane rebuilds the markers, starts location updates and acquires the
			// wake lock.
			resumeLocation();
		}

	}

	/**
	 * On prev swipe requested.
	 */
	private void onPrevSwipeRequested() {
		// Get old view
        View oldView = flipper.getCurrentView();

        // The mirror of onNextSwipeRequested: the pane slides in from the left, and showPrevious
        // wraps from the first pane back to the last.
        flipper.setInAnimation(AnimationUtils.loadAnimation(flipper.getContext(), R.anim.push_right_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(flipper.getContext(), R.anim.push_right_out));

		flipper.showPrevious();

		// Set Title Bar
		View currView = flipper.getCurrentView();
		
		// Customers View
		if (currView == this.custLayout1) {
			centerTitleText.setText(getString(R.string.titleCustomers));
			leftTitleText.setText(getString(R.string.titleLeft, getString(R.string.titleMap)));
			rightTitleText.setText(getString(R.string.titleRight, getString(R.string.titleRoute)));

			if ( oldView == this.custLayout3) {
				pauseLocation();
			}
		} else if (currView == this.custLayout2) {
		// Route View
			centerTitleText.setText(getString(R.string.titleRoute));
			leftTitleText.setText(getString(R.string.titleLeft, getString(R.string.titleCustomers)));
			rightTitleText.setText(getString(R.string.titleRight, getString(R.string.titleMap)));

			if ( oldView == this.custLayout3) {
				pauseLocation();
			}
		} else if (currView == this.custLayout3) {
		// Map View
			centerTitleText.setText(getString(R.string.titleMap));
			leftTitleText.setText(getString(R.string.titleLeft, getString(R.string.titleRoute)));
			rightTitleText.setText(getString(R.string.titleRight, getString(R.string.titleCustomers)));
			
			resumeLocation();
		}

	}
	  
    /**
	 * The Class CustomersAdapter.
	 */
	private class CustomersAdapter extends BaseAdapter {
          private LayoutInflater mInflater;
          private CustomersActivity mCustomersActivity = null;

          /**
           * Instantiates a new customers adapter.
           *
           * @param context the context
           */
          public CustomersAdapter(Context context) {
        	  // The cast assumes the adapter is always built with this activity as its context, as
        	  // onCreate does.
        	  mCustomersActivity = (CustomersActivity)context;
              mInflater = LayoutInflater.from(context);
          }

          /* (non-Javadoc)
           * @see android.widget.Adapter#getCount()
           */
          public int getCount() {
        	  // Returns 1 while loading, when there is no cursor, or when the result is empty, so
        	  // the list always has a row to show the placeholder text. A click on that row is
        	  // rejected by the count check in startCustomerInfoActivity.
        	  if (sStartInitCustomersDataFlag || 
        		mCustCur == null || mCustCur.getCount() == 0) {
            	  return 1;
              }
        	  return mCustCur.getCount();
          }

          /* (non-Javadoc)
           * @see android.widget.Adapter#getItem(int)
           */
          public Object getItem(int position) {
        	  // The item and id are the row position. Listeners use that position to move the
        	  // shared cursor.
        	  return position;
          }

          /* (non-Javadoc)
           * @see android.widget.Adapter#getItemId(int)
           */
          public long getItemId(int position) {
              return position;
          }

          /* (non-Javadoc)
           * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
           */
          public View getView(int position, View convertView, ViewGroup parent) {
        	  TextView tvRowCode;
              TextView tvRow0;
              TextView tvRow1;
              TextView tvRow2;
              TextView tvRow3;
              TextView tvRow4;
              TextView tvRow5;
               
              // Recycled views are reused as they are. Every branch below sets all the fields it
              // uses, including visibility and gravity.
              if (convertView == null) {
                  convertView = mInflater.inflate(R.layout.customers_result, null);
              }
          	
              try {
                	
	        	  // Also covers a position past the end of the cursor, which can be asked for in
	        	  // the moment before notifyDataSetChanged updates the count.
	        	  if ( sStartInitCustomersDataFlag || mCustCur == null || position >= mCustCur.getCount() ) {
	              
	        		  tvRowCode = (TextView) convertView.findViewById(R.id.customer_row_code);
	  	        	  tvRow0 = (TextView) convertView.findViewById(R.id.customer_row_0);
	  	        	  tvRow1 = (TextView) convertView.findViewById(R.id.customer_row_1);
	  	        	  tvRow2 = (TextView) convertView.findViewById(R.id.customer_row_2);
	  	        	  tvRow3 = (TextView) convertView.findViewById(R.id.customer_row_3);
	  	        	  tvRow4 = (TextView) convertView.findViewById(R.id.customer_row_4);
	  	        	  tvRow5 = (TextView) convertView.findViewById(R.id.customer_row_5);
	  	    		
	        		  tvRowCode.setVisibility(View.GONE);
	        		  tvRow0.setGravity(Gravity.CENTER_HORIZONTAL); 
	            	  tvRow0.setText(getString(R.string.lb_empty_data));
	            	  tvRow1.setVisibility(View.GONE);
	            	  tvRow2.setVisibility(View.GONE);
	            	  tvRow3.setVisibility(View.GONE);
	            	  tvRow4.setVisibility(View.GONE);
	            	  tvRow5.setVisibility(View.GONE);

	        	  } else {
	        	  
	        		  tvRowCode = (TextView) convertView.findViewById(R.id.customer_row_code);
	        		  tvRow0 = (TextView) convertView.findViewById(R.id.customer_row_0);
	  	        	  tvRow1 = (TextView) convertView.findViewById(R.id.customer_row_1);
	  	        	  tvRow2 = (TextView) convertView.findViewById(R.id.customer_row_2);
	  	        	  tvRow3 = (TextView) convertView.findViewById(R.id.customer_row_3);
	  	        	  tvRow4 = (TextView) convertView.findViewById(R.id.customer_row_4);
	  	        	  tvRow5 = (TextView) convertView.findViewById(R.id.customer_row_5);
	  	    		
	  	        	  // The cursor is positioned for each row, because MapItems and the listeners
	  	        	  // move the same cursor elsewhere.
	  	        	  mCustCur.moveToPosition( position );
	            
	  	        	  if( !showRowCode) {
		            	  tvRowCode.setVisibility(View.GONE);
		            	  tvRowCode.setText("");
	  	        	  } else {
	  	        		  tvRowCode.setVisibility(View.VISIBLE);
		        		  tvRowCode.setText( mCustCur.getString(mCustCur.getColumnIndex( "code" )));
	  	        	  }
	  	        	  
	        		  // Gravity is reset to left because a recycled view may come from the centred
	        		  // placeholder row.
	        		  tvRow0.setGravity(Gravity.LEFT); 
	  	        	  tvRow0.setText( mCustCur.getString(mCustCur.getColumnIndex( mRowName_0 )));

	  	        	  if( !showRow1) {
		            	  tvRow1.setVisibility(View.GONE);
		            	  tvRow1.setText("");
	  	        	  } else {
		            	  tvRow1.setVisibility(View.VISIBLE);
		        		  tvRow1.setText( mCustCur.getString(mCustCur.getColumnIndex( mRowName_1 )));
	  	        	  }
	  	        	  
	  	        	  if( !showRow2) {
		            	  tvRow2.setVisibility(View.GONE);
		            	  tvRow2.setText("");
	  	        	  } else {
		            	  tvRow2.setVisibility(View.VISIBLE);
		        		  tvRow2.setText( mCustCur.getString(mCustCur.getColumnIndex( mRowName_2 )));
	  	        	  }
	  	        	  
	  	        	  if( !showRow3) {
		            	  tvRow3.setVisibility(View.GONE);
		            	  tvRow3.setText("");
	  	        	  } else {
		            	  tvRow3.setVisibility(View.VISIBLE);
		        		  tvRow3.setText( mCustCur.getString(mCustCur.getColumnIndex( mRowName_3 )));
	  	        	  }
	  	        	  
	  	        	  if( !showRow4) {
		            	  tvRow4.setVisibility(View.GONE);
		            	  tvRow4.setText("");
	  	        	  } else {
		            	  tvRow4.setVisibility(View.VISIBLE);
		        		  tvRow4.setText( mCustCur.getString(mCustCur.getColumnIndex( mRowName_4 )));
	  	        	  }
	  	        	  
	  	        	  if( !showRow5) {
		            	  tvRow5.setVisibility(View.GONE);
		            	  tvRow5.setText("");
	  	        	  } else {
		            	  tvRow5.setVisibility(View.VISIBLE);
		        		  tvRow5.setText( mCustCur.getString(mCustCur.getColumnIndex( mRowName_5 )));
	  	        	  }
	  	        	  
	        	  }
	    		  	
              } catch ( Exception e) {
            	  
            	  	  // Any read failure shows the placeholder row instead of failing the list.
            	  	  tvRowCode  = (TextView) convertView.findViewById(R.id.customer_row_code);
            	  	  tvRow0 = (TextView) convertView.findViewById(R.id.customer_row_0);
            	  	  tvRow1 = (TextView) convertView.findViewById(R.id.customer_row_1);
	  	        	  tvRow2 = (TextView) convertView.findViewById(R.id.customer_row_2);
	  	        	  tvRow3 = (TextView) convertView.findViewById(R.id.customer_row_3);
	  	        	  tvRow4 = (TextView) convertView.findViewById(R.id.customer_row_4);
	  	        	  tvRow5 = (TextView) convertView.findViewById(R.id.customer_row_5);

            	  	  tvRowCode.setVisibility(View.GONE);
            	  	  tvRow0.setGravity(Gravity.CENTER_HORIZONTAL); 
            	  	  tvRow0.setText(getString(R.string.lb_empty_data));
            	  	  tvRow1.setVisibility(View.GONE);
            	  	  tvRow2.setVisibility(View.GONE);
            	  	  tvRow3.setVisibility(View.GONE);
            	  	  tvRow4.setVisibility(View.GONE);
            	  	  tvRow5.setVisibility(View.GONE);
              }

              return convertView;
          }

	}
	

    /**
     * The Class InitCustomersData.
     */
    private class InitCustomersData extends AsyncTask<String, String, Void> {
    	 
	    /* (non-Javadoc)
	     * @see android.os.AsyncTask#doInBackground(Params[])
	     */
	    protected Void doInBackground(String... params) {
	    	 
	        // An exception in the query stage is passed to onProgressUpdate as a message and the
	        // exception text. It is then shown on the UI thread through log.
	        try {
	        	// There return value is not necessary!!!
	    		
	        	initCustomersList_AsyncStage();
	        	
	        } catch (Exception e) {
	        
	        	publishProgress(getString(R.string.err_InitCustomersDataUnknownException), e.toString());
	        }
	         
	        return null;
	    }
	 
	    /* (non-Javadoc)
    	 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
    	 */
    	protected void onProgressUpdate(String... progress) {
    		log(progress[0], progress[1]);
    	}
	 
	 
	    /* (non-Javadoc)
    	 * @see android.os.AsyncTask#onPreExecute()
    	 */
    	protected void onPreExecute() {
	       super.onPreExecute();

	       // The flag is set on the UI thread before the background stage starts. From this point
	       // the adapters show the placeholder and MapItems skips the cursor.
	       sStartInitCustomersDataFlag = true;
	       if( sVisibleInitCustomersDataFlag) 
	       showDialog(DIALOG_DATALOADING_KEY);
	     
	    }
	 
	    /* (non-Javadoc)
    	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
    	 */
    	protected void onPostExecute(Void result) {
	       super.onPostExecute(result);

	       // The flag is cleared before anything else, so that closeDBIfIdle sees this task as
	       // finished.
	       sStartInitCustomersDataFlag = false;
	       if (mDestroyed) { closeDBIfIdle(); return; }
	       if( sVisibleInitCustomersDataFlag) 
	       removeDialog(DIALOG_DATALOADING_KEY);
	       
	       // The adapter is refreshed after the dialog is removed. initCustomersList_FinishStage
	       // may also start the chained route load.
	       initCustomersList_FinishStage();
	   	}
    }

	/**
	 * The Class DayRouteAdapter.
	 */
	private class DayRouteAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        /**
         * Instantiates a new day route adapter.
         *
         * @param context the context
         */
        public DayRouteAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        public int getCount() {
      	  // Uses the same placeholder rule as CustomersAdapter, applied to the route cursor.
      	  if (sStartInitDayRouteDataFlag || 
      		mDayRouteCur == null || mDayRouteCur.getCount() == 0) {
          	  return 1;
            }
      	  return mDayRouteCur.getCount();
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        public Object getItem(int position) {
      	  return position;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        public long getItemId(int position) {
            return position;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
        	TextView tvRowCode;
            TextView tvRow0_route;
            TextView tvRow0;
            TextView tvRow1;
            TextView tvRow2;
            TextView tvRow3;
            TextView tvRow4;
            TextView tvRow5;
            
            try {
	        	// The placeholder always uses the plain route layout.
	        	if ( sStartInitDayRouteDataFlag || mDayRouteCur == null || position >= mDayRouteCur.getCount() ) {
	            
	        		if (convertView == null ) {
		        		convertView = mInflater.inflate(R.layout.customers_route_result, null);
	        		} else {
                          // A recycled view is reused only if its root id matches the wanted
                          // layout. This stops a highlighted row's view from being reused for a
                          // plain row, and the reverse.
                          if (convertView.getId() != R.id.customers_route_result ) {
                        		convertView = mInflater.inflate(R.layout.customers_route_result, null);
                        	}
	        		}
		
	        	  	tvRowCode = (TextView) convertView.findViewById(R.id.customer_row_code);
		            tvRow0_route = (TextView) convertView.findViewById(R.id.customer_row_0_route);
		        	tvRow0 = (TextView) convertView.findViewById(R.id.customer_row_0);
		        	tvRow1 = (TextView) convertView.findViewById(R.id.customer_row_1);
		        	tvRow2 = (TextView) convertView.findViewById(R.id.customer_row_2);
		        	tvRow3 = (TextView) convertView.findViewById(R.id.customer_row_3);
		        	tvRow4 = (TextView) convertView.findViewById(R.id.customer_row_4);
		        	tvRow5 = (TextView) convertView.findViewById(R.id.customer_row_5);
		    		

	        	  	tvRowCode.setVisibility(View.GONE);
	        	  	tvRow0.setGravity(Gravity.CENTER_HORIZONTAL); 
	        	  	tvRow0.setText(getString(R.string.lb_empty_data));
	        	  	tvRow0_route.setVisibility(View.GONE);
	        	  	tvRow1.setVisibility(View.GONE);
	        	  	tvRow2.setVisibility(View.GONE);
	        	  	tvRow3.setVisibility(View.GONE);
	        	  	tvRow4.setVisibility(View.GONE);
	        	  	tvRow5.setVisibility(View.GONE);

	        	} else {

	        		mDayRouteCur.moveToPosition( position );
	        		
	        		
	        		if (convertView == null ) {
	        			
	        			// A route entry whose processed value is above 0 is drawn with the
	        			// highlighted layout. Any other entry uses the plain one.
	        			if (mDayRouteCur.getInt( mDayRouteCur.getColumnIndex( "processed" )) > 0) {
	    	        		convertView = mInflater.inflate(R.layout.customers_route_result_highlited, null);
	    	        	} else {
	    	        		convertView = mInflater.inflate(R.layout.customers_route_result, null);
	    	        	}
	        		} else {
	        			
	        			if (mDayRouteCur.getInt( mDayRouteCur.getColumnIndex( "processed" )) > 0) {
	                          if (convertView.getId() != R.id.customers_route_result_highlited ) {
	                        		convertView = mInflater.inflate(R.layout.customers_route_result_highlited, null);
	                        	}
	        			} else {
	                          if (convertView.getId() != R.id.customers_route_result ) {
	                        		convertView = mInflater.inflate(R.layout.customers_route_result, null);
	                        	}
	        			}
	        		}
		
	        	  	tvRowCode = (TextView) convertView.findViewById(R.id.customer_row_code);
		            tvRow0_route = (TextView) convertView.findViewById(R.id.customer_row_0_route);
		            tvRow0 = (TextView) convertView.findViewById(R.id.customer_row_0);
		        	tvRow1 = (TextView) convertView.findViewById(R.id.customer_row_1);
		        	tvRow2 = (TextView) convertView.findViewById(R.id.customer_row_2);
		        	tvRow3 = (TextView) convertView.findViewById(R.id.customer_row_3);
		        	tvRow4 = (TextView) convertView.findViewById(R.id.customer_row_4);
		        	tvRow5 = (TextView) convertView.findViewById(R.id.customer_row_5);
		    		

	        	  	if( !showRowCode) {
	            	  	tvRowCode.setVisibility(View.GONE);
	            	  	tvRowCode.setText("");
		        	} else {
		        		tvRowCode.setVisibility(View.VISIBLE);
		        		tvRowCode.setText( mDayRouteCur.getString(mDayRouteCur.getColumnIndex( "code" )));
		        	}
	        	  	tvRow0.setGravity(Gravity.LEFT); 
		        	tvRow0.setText( mDayRouteCur.getString(mDayRouteCur.getColumnIndex( mRowName_0 )));

		        	// The visit time is shown only on real rows, trimmed of surrounding spaces.
		        	tvRow0_route.setVisibility(View.VISIBLE);
	        	  	tvRow0_route.setText( mDayRouteCur.getString(mDayRouteCur.getColumnIndex( "visittime" )).trim());

		        	if( !showRow1) {
		            	tvRow1.setVisibility(View.GONE);
		            	tvRow1.setText("");
		        	} else {
		            	tvRow1.setVisibility(View.VISIBLE);
		        		tvRow1.setText( mDayRouteCur.getString(mDayRouteCur.getColumnIndex( mRowName_1 )));
		        	}
		        	  
		        	if( !showRow2) {
		            	tvRow2.setVisibility(View.GONE);
		            	tvRow2.setText("");
		        	} else {
		            	tvRow2.setVisibility(View.VISIBLE);
		        		tvRow2.setText( mDayRouteCur.getString(mDayRouteCur.getColumnIndex( mRowName_2 )));
		        	}
		        	  
		        	if( !showRow3) {
		            	tvRow3.setVisibility(View.GONE);
		            	tvRow3.setText("");
		        	} else {
		            	tvRow3.setVisibility(View.VISIBLE);
		        		tvRow3.setText( mDayRouteCur.getString(mDayRouteCur.getColumnIndex( mRowName_3 )));
		        	}
		        	  
		        	if( !showRow4) {
		            	tvRow4.setVisibility(View.GONE);
		            	tvRow4.setText("");
		        	} else {
		            	tvRow4.setVisibility(View.VISIBLE);
		        		tvRow4.setText( mDayRouteCur.getString(mDayRouteCur.getColumnIndex( mRowName_4 )));
		        	}
		        	  
		        	if( !showRow5) {
		            	tvRow5.setVisibility(View.GONE);
		            	tvRow5.setText("");
		        	} else {
		            	tvRow5.setVisibility(View.VISIBLE);
		        		tvRow5.setText( mDayRouteCur.getString(mDayRouteCur.getColumnIndex( mRowName_5 )));
		        	}
		        	  
	        	}
            } catch ( Exception e) {
          	  
  					// The fallback placeholder also needs the plain route layout. A recycled
  					// highlighted view is replaced first.
  					if (convertView == null ) {
  		        		convertView = mInflater.inflate(R.layout.customers_route_result, null);
  	        		} else {
	                      if (convertView.getId() != R.id.customers_route_result ) {
	                    		convertView = mInflater.inflate(R.layout.customers_route_result, null);
	                    	}
  	        		}

            	  	tvRowCode = (TextView) convertView.findViewById(R.id.customer_row_code);
            	  	tvRow0_route = (TextView) convertView.findViewById(R.id.customer_row_0_route);
            	  	tvRow0 = (TextView) convertView.findViewById(R.id.customer_row_0);
            	  	tvRow1 = (TextView) convertView.findViewById(R.id.customer_row_1);
            	  	tvRow2 = (TextView) convertView.findViewById(R.id.customer_row_2);
            	  	tvRow3 = (TextView) convertView.findViewById(R.id.customer_row_3);
            	  	tvRow4 = (TextView) convertView.findViewById(R.id.customer_row_4);
            	  	tvRow5 = (TextView) convertView.findViewById(R.id.customer_row_5);

            	  	tvRowCode.setVisibility(View.GONE);
            	  	tvRow0.setGravity(Gravity.CENTER_HORIZONTAL); 
            	  	tvRow0.setText(getString(R.string.lb_empty_data));
            	  	tvRow0_route.setVisibility(View.GONE);
            	  	tvRow1.setVisibility(View.GONE);
            	  	tvRow2.setVisibility(View.GONE);
            	  	tvRow3.setVisibility(View.GONE);
            	  	tvRow4.setVisibility(View.GONE);
            	  	tvRow5.setVisibility(View.GONE);
            }

            return convertView;
        }
	}

    /**
     * The Class InitDayRouteData.
     */
    private class InitDayRouteData extends AsyncTask<String, String, Void> {
   	 
	    /* (non-Javadoc)
	     * @see android.os.AsyncTask#doInBackground(Params[])
	     */
	    protected Void doInBackground(String... params) {
	    	 
	        // Failures are reported the same way as in InitCustomersData, using the route-specific
	        // message.
	        try {
	        	// There return value is not necessary!!!
	    		
	        	initCustomersDayRouteList_AsyncStage();
	        	
	        } catch (Exception e) {
	        
	        	publishProgress(getString(R.string.err_InitRouteDayDataUnknownException), e.toString());
	        }
	         
	        return null;
	    }
	 
	    /* (non-Javadoc)
    	 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
    	 */
    	protected void onProgressUpdate(String... progress) {
	        // Update display
    		log(progress[0], progress[1]);
    	}
	 
	 
	    /* (non-Javadoc)
    	 * @see android.os.AsyncTask#onPreExecute()
    	 */
    	protected void onPreExecute() {
	       super.onPreExecute();

	       // From here until onPostExecute, the route adapter shows its placeholder row.
	       sStartInitDayRouteDataFlag = true;
	       if( sVisibleInitDayRouteDataFlag) 
	       showDialog(DIALOG_DATALOADING_KEY);
	     
	    }
	 
	    /* (non-Javadoc)
    	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
    	 */
    	protected void onPostExecute(Void result) {
	       super.onPostExecute(result);

	       // A finish after destruction only gives closeDBIfIdle its chance to close. No UI is
	       // touched.
	       sStartInitDayRouteDataFlag = false;
	       if (mDestroyed) { closeDBIfIdle(); return; }
	       if( sVisibleInitDayRouteDataFlag) 
	       removeDialog(DIALOG_DATALOADING_KEY);
	       
	       initCustomersDayRouteList_FinishStage();
	   	}
    }

    /**
     * The Class InitCalendarData.
     */
    private class InitCalendarData extends AsyncTask<String, String, Void> {
    	 
	    /* (non-Javadoc)
	     * @see android.os.AsyncTask#doInBackground(Params[])
	     */
	    protected Void doInBackground(String... params) {
	    	 
	        // A failure, such as a malformed stored date, leaves mRouteInfo partly filled. The
	        // calendar still opens afterwards.
	        try {
	        	// There return value is not necessary!!!
	    		
	        	startCalendar_AsyncStage();
	        	
	        } catch (Exception e) {
	        
	        	publishProgress(getString(R.string.err_InitCalendarDataUnknownException), e.toString());
	        }
	         
	        return null;
	    }
	 
	    /* (non-Javadoc)
    	 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
    	 */
    	protected void onProgressUpdate(String... progress) {
    		log(progress[0], progress[1]);
    	}
	 
	 
	    /* (non-Javadoc)
    	 * @see android.os.AsyncTask#onPreExecute()
    	 */
    	protected void onPreExecute() {
	       super.onPreExecute();

	       // This flag also stops startCalendar from starting a second collection.
	       sStartInitCalendarDataFlag = true;
	       if( sVisibleInitCalendarDataFlag) 
	       showDialog(DIALOG_DATALOADING_KEY);
	     
	    }
	 
	    /* (non-Javadoc)
    	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
    	 */
    	protected void onPostExecute(Void result) {
	       super.onPostExecute(result);

	       sStartInitCalendarDataFlag = false;
	       // Uses the same destroyed-activity handling as the list tasks.
	       if (mDestroyed) { closeDBIfIdle(); return; }
	       if( sVisibleInitCalendarDataFlag) 
	       removeDialog(DIALOG_DATALOADING_KEY);
	       
	       // Opens CalendarActivity with whatever mRouteInfo holds at this point.
	       startCalendar_FinishStage();
	   	}
    }

/**
 * Reloads the customers list whenever the category spinner selection changes. The chosen SpinnerDB
 * id becomes the category filter.
 */
private class CategorySpinnerOnItemSelectedListener implements OnItemSelectedListener {

	private final CustomersActivity mCustomersActivity;

	CategorySpinnerOnItemSelectedListener(
			CustomersActivity customersActivity) {
		super();
		this.mCustomersActivity = customersActivity;
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// An empty id for the all-categories entry removes the filter in the next query.
		mCurCategoryQuery = itemsCategory.get(position).id;
		initCustomersList(true);
	}

	/**
	 * With no selection, the previous filter stays in place.
	 */
	public void onNothingSelected(AdapterView<?> parent) {
	}

}

/**
 * Shows an alert only when there is error text and the activity is not destroyed, because a
 * destroyed activity cannot host a dialog.
 */
private void log(String msg, String error) {
    if (error != null && !mDestroyed) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg + ":\n" + error)
                .setTitle(android.R.string.dialog_alert_title)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(true)
                .show();
    }
}

/**
 * Start customer info activity.
 *
 * @param cursor the cursor
 * @param pos the pos
 */
private void startCustomerInfoActivity(Cursor cursor, int pos) {
	
	// Rejects a missing cursor and positions past its end, including the placeholder row.
	if ( cursor == null || pos >= cursor.getCount() ) return;
	
	cursor.moveToPosition( pos );
	
	Intent c = new Intent(this, CustomerInfoActivity.class);
	
	// Only route-list cursors select routeid. From the customers list or the map, an empty routeid
	// is passed.
	if ( cursor.getColumnIndex( "routeid" ) != -1 ) { 
		c.putExtra("routeid", cursor.getString(cursor.getColumnIndex( "routeid" )));
	} else {
		c.putExtra("routeid", "");
	}
		
	c.putExtra("posid", cursor.getString(cursor.getColumnIndex( "posid" )));
	// The title passed is the first display column of the chosen row.
	c.putExtra("postitle", cursor.getString(cursor.getColumnIndex( mRowName_0 )));
	// An OK result comes back under MSG_CUSTOMER and reloads both lists.
	startActivityForResult(c, MSG_CUSTOMER);
    
}

/**
 * Start new customer.
 */
private void startNewCustomer() {
	
	// Opens the customer editor in new-customer mode with empty ids. Its result code
	// MSG_NEW_CUSTOMER is not handled in onActivityResult.
	Intent c = new Intent(this, EditCustomerInfoActivity.class);
	
	c.putExtra("newpos", true);
	c.putExtra("routeid", "");
	c.putExtra("posid", "");
	c.putExtra("postitle", getString(R.string.lb_new_customer_title));
    
	startActivityForResult(c, MSG_NEW_CUSTOMER);
    
}

/**
 * The Class CustomerListOnItemClickListener.
 */
private class CustomerListOnItemClickListener implements OnItemClickListener {

	private final CustomersActivity mCustomersActivity;

	/**
	 * Instantiates a new customer list on item click listener.
	 *
	 * @param customersActivity the customers activity
	 */
	CustomerListOnItemClickListener(CustomersActivity customersActivity) {
		super();
		this.mCustomersActivity = customersActivity;
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Uses mCustCur as it is at the time of the click. startCustomerInfoActivity rejects the
		// placeholder row.
		startCustomerInfoActivity(mCustCur, position);
		
	}

}

/**
 * The Class CustomerListOnItemLongClickListener.
 */
private class CustomerListOnItemLongClickListener implements OnItemLongClickListener {

	private final CustomersActivity mCustomersActivity;

	/**
	 * Instantiates a new customer list on item long click listener.
	 *
	 * @param customersActivity the customers activity
	 */
	CustomerListOnItemLongClickListener(CustomersActivity customersActivity) {
		super();
		this.mCustomersActivity = customersActivity;
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Route operations are offered only to DBMain.sAgentRole 0, only on the customer pane, and
		// only for a real row.
		View currView = flipper.getCurrentView();
		
		// Route operations are only offered on the Customers List
		if ( DBMain.sAgentRole == 0 && currView == custLayout1 &&
				mCustCur != null && position < mCustCur.getCount() ) {
			// Stores the cursor and position for the dialog chain. Everything from the operations
			// list to the save reads them.
			dataOper = new dataForOperation( mCustCur, position );
			
			initOperationsLists( ON_CUSTOMERS_LIST );
			showDialog(OPERATIONS_LIST_DIALOG_ID);
		}
		
		// Always returns true, so a long press is never also handled as a click, even when no
		// dialog was shown.
		return true;
	}

}

/**
 * The Class DayRouteListOnItemClickListener.
 */
private class DayRouteListOnItemClickListener implements OnItemClickListener {

	private final CustomersActivity mCustomersActivity;

	/**
	 * Instantiates a new day route list on item click listener.
	 *
	 * @param customersActivity the customers activity
	 */
	DayRouteListOnItemClickListener(CustomersActivity customersActivity) {
		super();
		this.mCustomersActivity = customersActivity;
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Route rows pass their routeid on to CustomerInfoActivity.
		startCustomerInfoActivity(mDayRouteCur, position);
		
	}

}

/**
 * The Class DayRouteListOnItemLongClickListener.
 */
private class DayRouteListOnItemLongClickListener implements OnItemLongClickListener {

	private final CustomersActivity mCustomersActivity;

	/**
	 * Instantiates a new day route list on item long click listener.
	 *
	 * @param customersActivity the customers activity
	 */
	DayRouteListOnItemLongClickListener(CustomersActivity customersActivity) {
		super();
		this.mCustomersActivity = customersActivity;
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Same checks as the customer-list long click, but the pane must be the route list and the
		// row must come from the route cursor.
		View currView = flipper.getCurrentView();
		
		// Route operations are only offered on the Route List
		if ( DBMain.sAgentRole == 0 && currView == custLayout2 &&
				mDayRouteCur != null && position < mDayRouteCur.getCount() ) {
			dataOper = new dataForOperation( mDayRouteCur, position );
			
			// A route row offers delete and new time instead of add.
			initOperationsLists( ON_ROUTE_LIST );
			showDialog(OPERATIONS_LIST_DIALOG_ID);
		}
		
		return true;
	}

}

/**
 * The Class MapItems.
 */
private class MapItems extends ItemizedOverlay {
 
    /**
     * Marker items rebuilt from mCustCur. Each item keeps its cursor row position so a tap can
     * reopen that row.
     */
    private List<MapOverlayItems> locations = new ArrayList<MapOverlayItems>();
    private Drawable marker = null;
    private Context context = null;

    /**
 * Instantiates a new map items.
 *
 * @param ctx the context
 * @param defaultMarker the default marker
 */
public MapItems(Context ctx, Drawable defaultMarker) {
        // populate must run after items change. Here it runs on the still-empty list, so the
        // overlay starts with no markers.
        super(defaultMarker);
        marker = defaultMarker; 
        this.context = ctx;
        // Must be called after creating Items
        populate();
        
    }
 
    /**
     * Needs at least one item; onClick checks size before calling it. It returns the centre of the
     * bounding box around all markers.
     */
    public GeoPoint getSpanCenter() {
    	int minLat = Integer.MAX_VALUE;
        int maxLat = Integer.MIN_VALUE;
        int minLon = Integer.MAX_VALUE;
        int maxLon = Integer.MIN_VALUE;
        // Find max and min latitude/longitude to create a bounding box for all points.
        for (MapOverlayItems item: locations) {
            int lat = item.getPoint().getLatitudeE6();
            int lon = item.getPoint().getLongitudeE6();

            maxLat = Math.max(lat, maxLat);
            minLat = Math.min(lat, minLat);
            maxLon = Math.max(lon, maxLon);
            minLon = Math.min(lon, minLon);
        }

    	// For example, latitudes 10000000 and 12000000 with longitudes 20000000 and 24000000 give
    	// a centre of 11000000, 22000000. The values are E6 integers.
    	return new GeoPoint((maxLat + minLat)/2, (maxLon + minLon)/2);
    }

    /**
     * Clear items.
     */
    public void clearItems() {
    	
    	// Resets the focused index before populate, because the previously focused item no longer
    	// exists.
    	locations.clear();
        setLastFocusedIndex(-1);
        populate();
        
     }

    /**
     * Update items.
     */
    public void updateItems() {
        
    	locations.clear();
        String title = "";
        String snippet = "";

    	// Nothing is added while a customers load is running or when there is no cursor. The
    	// adapters reposition the cursor for every row they draw, so moving it here does not
    	// disturb them.
    	if ( !sStartInitCustomersDataFlag && mCustCur != null && mCustCur.moveToFirst() ) {
    	
    	do {
        	try {
                // Rows with a null or blank latitude or longitude get no marker.
                if (mCustCur.getString(mCustCur.getColumnIndex( "latitude" )) != null &&
                mCustCur.getString(mCustCur.getColumnIndex( "latitude" )).trim().length() > 0 &&
                mCustCur.getString(mCustCur.getColumnIndex( "longitude" )) != null &&
                mCustCur.getString(mCustCur.getColumnIndex( "longitude" )).trim().length() > 0) {

                    // The title is the first display column, with the code in brackets when the
                    // code row is on. For example, Shop with code 12 gives Shop (12).
                    title = mCustCur.getString(mCustCur.getColumnIndex( mRowName_0 )).trim(); 
            		if (showRowCode) {
            			title += " (";
                		title += mCustCur.getString(mCustCur.getColumnIndex( "code" )).trim();
                		title += ")";
            		}

                	// The snippet joins the shown optional rows with newlines, and skips the
                	// newline before the first one.
                	snippet = "";
            		if (showRow1) snippet += mCustCur.getString(mCustCur.getColumnIndex( mRowName_1 )).trim();
            		if (showRow2) {
            			if (snippet.length() > 0) snippet += "\n";
            			snippet += mCustCur.getString(mCustCur.getColumnIndex( mRowName_2 )).trim();
            		}
            		if (showRow3) {
            			if (snippet.length() > 0) snippet += "\n";
                		snippet += mCustCur.getString(mCustCur.getColumnIndex( mRowName_3 )).trim();
            		}
            		if (showRow4) {
            			if (snippet.length() > 0) snippet += "\n";
                		snippet += mCustCur.getString(mCustCur.getColumnIndex( mRowName_4 )).trim();
            		}
            		if (showRow5) {
            			if (snippet.length() > 0) snippet += "\n";
            			snippet += mCustCur.getString(mCustCur.getColumnIndex( mRowName_5 )).trim();
            		}
                	// Coordinates are converted to integer microdegrees, the same way as in
                	// showLocation.
                	GeoPoint itemTest = new GeoPoint(
                    	(int)(mCustCur.getDouble(mCustCur.getColumnIndex( "latitude" )) * 1E6),
                    	(int)(mCustCur.getDouble(mCustCur.getColumnIndex( "longitude" )) * 1E6));
                	
                	// The cursor position is stored so that Proceed and the add-operation button
                	// address the same row of mCustCur.
                	locations.add(new MapOverlayItems( itemTest, title, snippet, mCustCur.getPosition()) );
                }
            } catch (Exception e) {

            }

    	} while ( mCustCur.moveToNext());
    	
    	}

    	// Required after any change to the list, so the overlay rereads size and createItem.
    	populate();

    }
   
    /* (non-Javadoc)
     * @see com.google.android.maps.ItemizedOverlay#draw(android.graphics.Canvas, com.google.android.maps.MapView, boolean)
     */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        super.draw(canvas, mapView, shadow);               
        // Moves the marker's bounds so the bottom centre of the image sits on the point. Because
        // this runs after super.draw, it affects the draws that follow.
        boundCenterBottom(marker);
    }
 
    /* (non-Javadoc)
     * @see com.google.android.maps.ItemizedOverlay#createItem(int)
     */
    protected OverlayItem createItem(int i) {
    	// Out-of-range indexes give null rather than an exception.
    	return (i>=0 && i < locations.size()) ?
    			locations.get(i) : null;
    }
 
    /* (non-Javadoc)
     * @see com.google.android.maps.ItemizedOverlay#size()
     */
    public int size() {
        return locations.size();
    }
 
    /* (non-Javadoc)
     * @see com.google.android.maps.Overlay#onTrackballEvent(android.view.MotionEvent, com.google.android.maps.MapView)
     */
    public boolean onTrackballEvent(MotionEvent event, MapView mapView) {
        return super.onTrackballEvent(event, mapView);
    }

    /* (non-Javadoc)
     * @see com.google.android.maps.Overlay#onTouchEvent(android.view.MotionEvent, com.google.android.maps.MapView)
     */
    @Override
    public boolean onTouchEvent (MotionEvent event, MapView mapView) {
    	// A swipe over the map changes the pane first. Otherwise the overlay handles the touch as
    	// usual, including taps on markers.
    	return flingDetector.onTouchEvent(event) ? true : super.onTouchEvent(event, mapView);
    }

    
    /* (non-Javadoc)
     * @see com.google.android.maps.ItemizedOverlay#onTap(int)
     */
    protected boolean onTap(int i) {
    	
    	View dialogView;
    	
    	// Builds a dialog from the customers_map_toast layout showing the marker's title and
    	// snippet. Returns false for an index with no item.
    	if ( i >= 0 && i < locations.size() ) {
  			MapOverlayItems location = locations.get(i);

    		dialogView = 
  				((LayoutInflater) context.getSystemService(
  						Context.LAYOUT_INFLATER_SERVICE)).inflate(
  						R.layout.customers_map_toast, null);

    		((TextView)dialogView.findViewById(R.id.customer_title)).setText(location.getTitle());
    		((TextView)dialogView.findViewById(R.id.customer_snippet)).setText(location.getSnippet());
    		
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(dialogView);
            builder.setCancelable(true);

            // Proceed opens the customer's info. The Cancel listener does nothing, because the
            // dialog closes itself when a button is pressed.
            builder.setPositiveButton(getString(R.string.lb_cust_proceed), new OkOnClickListener(context, location.getPosition()));
            builder.setNegativeButton(getString(R.string.lb_cust_cancel), new CancelOnClickListener(context, location.getPosition()));
        	
            // The add-to-route button appears only for DBMain.sAgentRole 0, the same rule as the
            // list long clicks.
            if (DBMain.sAgentRole == 0) {
                builder.setNeutralButton(getString(R.string.lb_map_addoper), new AddOperOnClickListener(context, location.getPosition()));
            } 
            // Create the AlertDialog object and show it
            AlertDialog dialog = builder.create();
            dialog.show(); 
  		
    		return true;
    	}
        
        return false;
    }
    
    /**
	 * Opens the customer info for the tapped map item.
	 */
	private final class OkOnClickListener implements DialogInterface.OnClickListener {
		
		/** The context. */
		private Context context = null;
		
		/** The position. */
		private int position = -1;
		
		/**
		 * Instantiates a new ok on click listener.
		 *
		 * @param c the context
		 * @param p the position
		 */
		public OkOnClickListener(Context c, int p) {
			// Keeps the cursor row position that the tapped marker was built from.
			this.context = c;
			this.position = p;
		}
		
		/* (non-Javadoc)
		 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
		 */
		public void onClick(DialogInterface dialog, int which) {
			// Reads mCustCur as it is at the time of the click.
			startCustomerInfoActivity(mCustCur, position);
		}
	}
	
	/**
	 * Closes the map item dialog.
	 */
	private final class CancelOnClickListener implements DialogInterface.OnClickListener {
		
		/** The context. */
		private Context context = null;
		
		/** The position. */
		private int position = -1;
		
		/**
		 * Instantiates a new cancel on click listener.
		 *
		 * @param c the context
		 * @param p the position
		 */
		public CancelOnClickListener(Context c, int p) {
			// Its position is stored but never used, because onClick has nothing to do.
			this.context = c;
			this.position = p;
		}

		/* (non-Javadoc)
		 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
		 */
		public void onClick(DialogInterface dialog, int which) {
		}
	}

	/**
	 * Shows the route operations list for the tapped map item.
	 */
	private final class AddOperOnClickListener implements DialogInterface.OnClickListener {
		
		/** The context. */
		private Context context = null;
		
		/** The position. */
		private int position = -1;
		
		/**
		 * Instantiates a new adds the oper on click listener.
		 *
		 * @param c the context
		 * @param p the position
		 */
		public AddOperOnClickListener(Context c, int p) {
			// Keeps the marker's cursor row position for the operation.
			this.context = c;
			this.position = p;
		}
		
		/* (non-Javadoc)
		 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
		 */
		public void onClick(DialogInterface dialog, int which) {
			
			// Starts the same add-to-route path as a long click on the customer list, with the row
			// from the customers cursor.
			if ( mCustCur != null && position < mCustCur.getCount() ) {
				dataOper = new dataForOperation( mCustCur, position );
				
				initOperationsLists( ON_CUSTOMERS_LIST );
				showDialog(OPERATIONS_LIST_DIALOG_ID);
			}
			
		}
	}

}

/**
 * The Class MapOverlayItems.
 */
private class MapOverlayItems extends OverlayItem {
    /**
     * The row index in mCustCur that this marker was built from.
     */
    private int position = -1;
	
	public MapOverlayItems(GeoPoint point, String title, String snippet, int position) {
        super(point, title, snippet);
        this.position = position;   
    } 

    /**
	 * Gets the position.
	 *
	 * @return the position
	 */
	public int getPosition() {
        return this.position;
    }
}

/**
 * Called by the activity's managed-dialog mechanism the first time each id is shown. Both progress
 * dialogs cannot be cancelled, so they stay until the task removes them with removeDialog.
 */
@Override
protected Dialog onCreateDialog(int id) {
   AlertDialog dialog = null;
   ProgressDialog dialog1 = null;
    
   switch(id) {
   case DIALOG_DATALOADING_KEY:
        dialog1 = new ProgressDialog(this);
        dialog = dialog1;
        dialog1.setMessage(getString(R.string.msg_dataLoading));
        dialog1.setIndeterminate(true);
        dialog1.setCancelable(false);
        break;

   case DIALOG_DATASAVING_KEY:
        dialog1 = new ProgressDialog(this);
        dialog = dialog1;
        dialog1.setMessage(getString(R.string.msg_dataSaving));
        dialog1.setIndeterminate(true);
        dialog1.setCancelable(false);
        break;
    	
   // The operations dialog is built once, with its own list and adapter. Its contents come from
   // allowedOperationsList, which each long click replaces.
   case OPERATIONS_LIST_DIALOG_ID:
       	LayoutInflater 	dialogInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
       	View 			operationsLayout = dialogInflater.inflate(R.layout.operations_list,null);
       	ListView 		valsListView = (ListView) operationsLayout.findViewById(R.id.values_list);
       	
       	valsListView.setOnItemClickListener( new OperationsListOnItemClickListener(this) );
       	valsListView.setAdapter( new OperationsListTypesAdapter(this) );

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(operationsLayout);
        // The dialog cannot be cancelled with Back. The Cancel button clears dataOper, so a
        // pending operation does not carry over.
        builder.setCancelable(false);
        
        builder.setNegativeButton(getString(R.string.lb_cust_cancel), new CancelOnClickListener(this));
    	
        dialog = builder.create();
        break;
   }
   
   return dialog;
}

/**
 * Runs before every showing. The operations adapter is refreshed because the reused dialog
 * otherwise keeps its old rows.
 */
@Override
protected void onPrepareDialog(int id, Dialog dialog) {
   
	switch(id) {
   case DIALOG_DATALOADING_KEY:
        break;
    	
   case OPERATIONS_LIST_DIALOG_ID:
         // Refresh the operations list
        ((OperationsListTypesAdapter)
        ((ListView)
        dialog.findViewById(R.id.values_list))
        .getAdapter())
        .notifyDataSetChanged();
        break;
    	
   }
}

/**
 * Clears the pending operation when the operations list is cancelled.
 */
private final class CancelOnClickListener implements DialogInterface.OnClickListener {
	
	/** The context. */
	private Context context = null;
	
	/**
	 * Instantiates a new cancel on click listener.
	 *
	 * @param c the context
	 */
	public CancelOnClickListener(Context c) {
		// The stored context is not used by onClick.
		this.context = c;
	}

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	public void onClick(DialogInterface dialog, int which) {
		
		// Dropping dataOper ends the operation chain. RouteOperOkOnClickListener and the save
		// stage both do nothing without it.
		dataOper = null;
		
	}
}

/**
 * Inits the operations lists.
 *
 * @param listType the list type
 */
public void initOperationsLists(int listType) {
	
	// Rebuilt on each long click. The customer list offers add, with id 101. The route list offers
	// delete, with id 102, and new time, with id 103.
	allowedOperationsList = new ArrayList<ValuesDB>();
	
	if ( listType == ON_CUSTOMERS_LIST) {
		allowedOperationsList.add(new ValuesDB("101", getString(R.string.lb_operation_routeadd), ""));
	} else if ( listType == ON_ROUTE_LIST) {
		allowedOperationsList.add(new ValuesDB("102", getString(R.string.lb_operation_routedel), ""));
		allowedOperationsList.add(new ValuesDB("103", getString(R.string.lb_operation_routemove), ""));
	}
	
}

/**
 * Starts the selected route operation from the operations list.
 */
private class OperationsListOnItemClickListener implements OnItemClickListener {

	/**
	 * Instantiates a new operations list on item click listener.
	 *
	 * @param context the context
	 */
	OperationsListOnItemClickListener(Context context) {
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// The position is checked against the current list before use.
		if ( allowedOperationsList != null && position < allowedOperationsList.size() ) {
			// dismissDialog keeps the dialog instance, so onPrepareDialog can refresh it the next
			// time it is shown.
			dismissDialog(OPERATIONS_LIST_DIALOG_ID);
			processRouteOperation( allowedOperationsList.get(position) );
			
		}
		
	}

}

/**
 * The Class OperationsListTypesAdapter.
 */
private class OperationsListTypesAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;

    /**
     * Instantiates a new operations list types adapter.
     *
     * @param context the context
     */
    public OperationsListTypesAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    public int getCount() {
  	  // With no list yet, the adapter has no rows.
  	  return allowedOperationsList != null? allowedOperationsList.size() : 0;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    public Object getItem(int position) {
    	return position;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    public long getItemId(int position) {
        return position;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tvType;
        ValuesDB typeList;

    	if ( convertView == null ) {
          convertView = mInflater.inflate(R.layout.operations_list_result, null);
      	}
  
      	// A row past the end keeps whatever text its recycled view had.
      	if ( allowedOperationsList != null && position < allowedOperationsList.size() ) {
           
      		typeList = allowedOperationsList.get(position);
      		tvType = (TextView) convertView.findViewById(R.id.value_title);
      		tvType.setText(allowedOperationsList.get(position).toString());
       	}
           
        return convertView;
    }

}

/**
 * Clears the pending route operation when its dialog is cancelled.
 */
private final class RouteOperCancelOnClickListener implements DialogInterface.OnClickListener {
	
	/** The context. */
	private Context context = null;
	
	/**
	 * Instantiates a new route operation cancel listener.
	 *
	 * @param c the context
	 */
	public RouteOperCancelOnClickListener(Context c) {
		// The stored context is not used by onClick.
		this.context = c;
	}

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	public void onClick(DialogInterface dialog, int which) {
		
		// Dropping dataOper means a later OK or save in this chain finds nothing to do.
		dataOper = null;
		
	}
}

/**
 * Takes the chosen date and time from the route operation dialog and saves the operation.
 */
private final class RouteOperOkOnClickListener implements DialogInterface.OnClickListener {
	
	/** The context. */
	private Context context = null;
	
	/**
	 * Instantiates a new route operation ok listener.
	 *
	 * @param c the context
	 */
	public RouteOperOkOnClickListener(Context c) {
		// The stored context is not used by onClick.
		this.context = c;
	}
	
	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	public void onClick(DialogInterface dialog, int which) {
		// Without a pending operation, pressing OK does nothing.
		if ( dataOper != null) {
			
			// The delete confirm dialog has no pickers, so both lookups fail and the date and time
			// stay empty strings.
			if ( ((Dialog) dialog).findViewById(R.id.route_date) != null ) {
				DatePicker dp = (DatePicker)((Dialog) dialog).findViewById(R.id.route_date);
				// DatePicker months count from zero, so 1 is added. For example, day 5 with month
				// index 0 gives 05.01 followed by the year.
				dataOper.setDate(pad(dp.getDayOfMonth()) + "." + 
					pad(dp.getMonth()+1) + "." + dp.getYear());
			} 

			if ( ((Dialog) dialog).findViewById(R.id.route_time) != null ) {
				TimePicker tp = (TimePicker)((Dialog) dialog).findViewById(R.id.route_time);
				tp.clearFocus();
				dataOper.setTime(pad(tp.getCurrentHour()) + ":" + 
						pad(tp.getCurrentMinute()));
			}
			
			// Starts the background save. The saving dialog is shown because the start stage sets
			// the visible flag.
			saveRouteData_StartStage();
		}
	}
}

/**
 * Process route operation.
 *
 * @param oper the oper
 */
private void processRouteOperation(ValuesDB oper) {
	
	// The chosen entry's id decides the operation number stored in dataOper and which dialog
	// follows.
	if ( oper != null && dataOper != null ) {
		
		if ( oper.getId() == "101" ) {
		    // Add into Route - SHOW DATETIME DIALOG
			dataOper.setOperation(1);
			processRouteAddMoveOperation();
		} else if ( oper.getId() == "102" ) {
			// Delete from Route - CAUTION!
			dataOper.setOperation(2);
			processRouteDeleteOperation();
		} else if ( oper.getId() == "103" ) {
			// Define New Route Time - SHOW DATETIME DIALOG
			dataOper.setOperation(3);
			processRouteAddMoveOperation();
		} 
	}
	
}

/**
 * Process route delete operation.
 */
private void processRouteDeleteOperation() {

	// Asks for confirmation only. The OK listener then saves the operation with empty date and
	// time.
	if ( dataOper != null) {
		
		Cursor cursor = dataOper.getCursor();
		int position = dataOper.getPosition();
		
		// Rejects a cursor or position that no longer covers the stored row.
		if ( cursor == null || position >= cursor.getCount() ) return;

	    // Ask for positive answer
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_route_oper_del_warn);
		builder.setMessage(R.string.lb_route_oper_del_warn);
        
        builder.setCancelable(false);
        // Both buttons end the chain: OK saves, and Cancel clears dataOper.
        builder.setPositiveButton(getString(R.string.lb_accept), new RouteOperOkOnClickListener(this));
        builder.setNegativeButton(getString(R.string.lb_cancel), new RouteOperCancelOnClickListener(this));
		
        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();
        
		
	}

}

/**
 * Process route add move operation.
 */
private void processRouteAddMoveOperation() {

	// Used for both add and new time. The dialog's pickers supply the target date and time.
	if ( dataOper != null ) {
		
		Cursor cursor = dataOper.getCursor();
		int position = dataOper.getPosition();
		
		if ( cursor == null || position >= cursor.getCount() ) return;

		View dialogView = 
          ((LayoutInflater) getSystemService(
                  LAYOUT_INFLATER_SERVICE)).inflate(
                  R.layout.route_add_move_operation, null);

		// Both pickers start at the current date and time.
		Calendar c = Calendar.getInstance();
		
		DatePicker dp = (DatePicker)dialogView.findViewById(R.id.route_date);
		dp.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		
		TimePicker tp = (TimePicker)dialogView.findViewById(R.id.route_time);
		// 24-hour mode matches the HH:mm text that RouteOperOkOnClickListener builds from
		// getCurrentHour.
		tp.setIs24HourView(true);
		
		tp.setCurrentHour( c.get(Calendar.HOUR_OF_DAY));
		tp.setCurrentMinute( c.get(Calendar.MINUTE) );
		
		
	    // Ask for Date & Time
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_route_oper_addmove_warn);
		builder.setView(dialogView);
        
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.lb_accept), new RouteOperOkOnClickListener(this));
        builder.setNegativeButton(getString(R.string.lb_cancel), new RouteOperCancelOnClickListener(this));
		
        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();
		
	}

}

/**
 * Save route data_ start stage.
 */
private void saveRouteData_StartStage() {
	
	// The saving dialog is always shown for a save started here. No second save task starts while
	// one is running.
	sVisibleSaveRouteDataFlag = true;    	
	if (!sStartSaveRouteDataFlag) {
		new saveRouteData().execute();
	}	
	
}

/**
 * Save route data_ async stage.
 */
private void saveRouteData_AsyncStage() {
	
	// Check and Handle Fake GPS
	if (SetupPreferencesActivity.getBlockFakeGPS(this) > 0) {
		DeviceLocationManager.checkFakeGPS(this, false);
	}

	mDataBase.correctAgentInfo();
	
	// The table is created if it is missing before every save, so the insert below always has a
	// table to write to.
	mDataBase.execSQL("CREATE TABLE IF NOT EXISTS operations_route_head "+
		"(docid TEXT,"+
		"central_docid TEXT,"+
		"workstate SMALLINT NOT NULL,"+
		"oper_id TEXT,"+
		"oper_code INTEGER,"+
		"oper_type INTEGER,"+
		"posid TEXT,"+
		"docdate DATE DEFAULT (CURRENT_DATE),"+
		"doctime TIME DEFAULT (CURRENT_TIME),"+
		"latitude FLOAT,"+
		"longitude FLOAT,"+
		"battery_level INTEGER,"+
		"hwid TEXT,"+
		"merchid TEXT,"+
		"oldrouteid TEXT,"+
		"newdate TEXT,"+
		"newtime TEXT,"+
		"notes TEXT);");
		
		
	// Without a pending operation, only the table check above runs.
	if ( this.dataOper != null) {
			
			// Manual Save In DB
			
			Cursor cursor = this.dataOper.getCursor();
			int position = this.dataOper.getPosition();
			
			// If the stored row is no longer in the cursor, nothing is inserted, but dataOper is
			// still cleared below.
			if ( cursor != null && position < cursor.getCount() ) {
				
				cursor.moveToPosition( position );
				
				String posid = cursor.getString(cursor.getColumnIndex( "posid" ));
				String routeid = "";
				// Only route-list rows have routeid. An add from the customer list or the map
				// stores an empty oldrouteid.
				if ( cursor.getColumnIndex( "routeid" ) != -1 ) { 
					routeid = cursor.getString(cursor.getColumnIndex( "routeid" ));
				}
				// Each saved operation gets a new random UUID as its docid.
				String docid = UUID.randomUUID().toString();
				String hwid = (new DeviceID(this)).getDeviceID();
				
				SimpleDateFormat sdf_d = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat sdf_t = new SimpleDateFormat("HH:mm:ss");
				SimpleDateFormat sdf_dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date currDate = new Date();
				
				Location location = DeviceLocationManager.getCurrentLocation();
				
				// The row records the operation number in three columns, and the current date and
				// time in yyyy-MM-dd and HH:mm:ss form. It stores latitude and longitude as 0 when
				// there is no location. Text values go through sqlLiteral, so a value such as
				// O'Neil is stored as 'O''Neil'.
				String query = "INSERT INTO "+ "operations_route_head" + " (" +
					"docid,docdate,doctime,latitude,longitude,battery_level,workstate,"+
					"oper_id,oper_code,oper_type,posid,hwid,merchid,oldrouteid,newdate,newtime,notes"+
					")" + " VALUES (" +
					sqlLiteral(docid) + "," +
					"'"+sdf_d.format(currDate)+"'" + "," +
					"'"+sdf_t.format(currDate)+"'" + "," +
					(location != null ? location.getLatitude() : 0) + "" + "," +
					(location != null ? location.getLongitude() : 0) + "" + "," +
					BatteryInfo.getBatteryLevel(this) + "" + "," +
					"0" + "," +
					"'" + this.dataOper.getOperation() + "'" + "," +
					this.dataOper.getOperation() + "" + "," +
					this.dataOper.getOperation() + "" + "," +
					sqlLiteral(posid) + "," +
					sqlLiteral(hwid) + "," +
					sqlLiteral(DBMain.sAgentId) + "," +
					sqlLiteral(routeid) + "," +
					sqlLiteral(this.dataOper.getDate()) + "," +
					sqlLiteral(this.dataOper.getTime()) + "," +
					"'" + ""  + "'" +
					")";	
					
				mDataBase.execSQL(query);
				

			}
			
			// Cleared after each save attempt, so a new long click is needed before the next
			// operation.
			this.dataOper = null;
			
	}
	
}

/**
 * Save route data_ finish stage.
 */
private void saveRouteData_FinishStage() {
	
	// Runs after every finished save task, including one whose background stage reported an error
	// through log. It clears the visible flag and shows a closing notice.
	sVisibleSaveRouteDataFlag = false;    	
	
	new AlertDialog.Builder(this)
    .setMessage(R.string.lb_route_oper_visible_warn)
    .setTitle(android.R.string.dialog_alert_title)
    .setPositiveButton(android.R.string.ok, null)
    .setCancelable(true)
    .show();
}

/**
 * Pads numbers below 10 to two digits for date and time text. For example, 7 gives 07 and 12 gives
 * 12.
 */
private static String pad(int c) {
    return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
}

/**
 * Converts any value to text and returns it as a single-quoted SQL literal with inner quotes
 * doubled. A null value becomes the text null inside quotes.
 */
private static String sqlLiteral(Object value) {
    return DatabaseUtils.sqlEscapeString(String.valueOf(value));
}

/**
 * The Class saveRouteData.
 */
private class saveRouteData extends AsyncTask<String, String, Void> {
    
	 
    /* (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    protected Void doInBackground(String... params) {
    	 
        // A failure in the save stage is shown through log with the save-specific message.
        try {
        	// There return value is not necessary!!!
    		
        	saveRouteData_AsyncStage();
        	
        } catch (Exception e) {
        
        	publishProgress(getString(R.string.err_SaveOperationDataUnknownException), e.toString());
        }
         
        return null;
    }
 
    /* (non-Javadoc)
 	 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
 	 */
 	protected void onProgressUpdate(String... progress) {
 		log(progress[0], progress[1]);
 	}
 
 
    /* (non-Javadoc)
 	 * @see android.os.AsyncTask#onPreExecute()
 	 */
 	protected void onPreExecute() {
       super.onPreExecute();

       // This flag also blocks saveRouteData_StartStage from starting a second save.
       sStartSaveRouteDataFlag = true;
       if( sVisibleSaveRouteDataFlag) 
       showDialog(DIALOG_DATASAVING_KEY);
     
    }
 
    /* (non-Javadoc)
 	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
 	 */
 	protected void onPostExecute(Void result) {
       super.onPostExecute(result);

       // The flag is cleared first so closeDBIfIdle can count this task as finished.
       sStartSaveRouteDataFlag = false;
       if (mDestroyed) { closeDBIfIdle(); return; }
       if( sVisibleSaveRouteDataFlag) 
       removeDialog(DIALOG_DATASAVING_KEY);
       
       // The finish stage runs only while the activity is alive.
       saveRouteData_FinishStage();
   	}
}

}
