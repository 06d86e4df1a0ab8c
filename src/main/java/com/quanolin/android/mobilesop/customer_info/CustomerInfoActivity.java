/*
 * Shows one customer record on four swiped panes: an attribute sheet, the balance list, memos and
 * a map, with title labels naming the neighbouring panes. onCreate wires the views, opens the
 * local database, reads routeid, posid and postitle from the Intent, sets up the map and starts an
 * AsyncTask that reads the record on a worker thread; its finish stage then fills the text, the
 * balance summary and the lists on the UI thread. Location tracking and a screen wake lock run
 * only while the map pane is showing, paired through resumeLocation and pauseLocation. A long
 * press on the map can store new customer coordinates, and the Back key returns RESULT_OK when
 * coordinates were stored or a child screen reported a change.
 */
package com.quanolin.android.mobilesop.customer_info;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Html;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quanolin.android.mobilesop.R;
import com.quanolin.android.mobilesop.db.DBMain;
import com.quanolin.android.mobilesop.operations.MainOperationsActivity;
import com.quanolin.android.mobilesop.preferences.SetupPreferencesActivity;
import com.quanolin.android.mobilesop.task.TaskObject;
import com.quanolin.android.mobilesop.utils.AppLocale;
import com.quanolin.android.mobilesop.utils.BatteryInfo;
import com.quanolin.android.mobilesop.utils.DeviceDisplayMetrics;
import com.quanolin.android.mobilesop.utils.DeviceID;
import com.quanolin.android.mobilesop.utils.DeviceLocationManager;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * MapActivity is needed because the map pane hosts a MapView; the inner classes read and write the
 * cursors, flags and overlays declared here directly, so these fields are shared state for the
 * whole screen.
 */
public class CustomerInfoActivity extends MapActivity {
	// Activity request codes
	private static final int MSG_EDIT = 1;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult: an OK from the edit
	 * screen reloads the data, while an OK from the operations screen only marks the data as
	 * changed.
	 */
	private static final int MSG_OPERATIONS = 2;

	// Wake lock tag
	private static final String pmTAG = "CustomerInfoActivity";

	// Dialogs
	private static final int DIALOG_DATALOADING_KEY = 0;

	// Layout elements
	private TextView centerTitleText = null;
	/**
	 * The left and right title labels name the previous and next panes and act as buttons that
	 * flip to them.
	 */
	private TextView leftTitleText = null;
	private TextView rightTitleText = null;
	/**
	 * The swipe handlers compare getCurrentView against custLayout1 to custLayout4 and treat them
	 * as the info, balance, memo and map panes when choosing titles and when starting or stopping
	 * location work.
	 */
	private ViewFlipper flipper = null;
	private LinearLayout custLayout1 = null;
	private LinearLayout custLayout2 = null;
	private LinearLayout custLayout3 = null;
	private LinearLayout custLayout4 = null;
	private ScrollView custInfoScroll = null;
	private TextView custInfoText = null;
	private ListView custMemoListView = null;
	private ListView custBalanceListView = null;

	// Listeners
	private final CustomerInfoActivityOnClickListener clickListener = new CustomerInfoActivityOnClickListener(this);
	/**
	 * One GestureDetector is shared by every touch listener and by the marker overlay, so a
	 * horizontal fling anywhere on a pane flips it; flingListener only forwards events to it.
	 */
	private final GestureDetector flingDetector = new GestureDetector(new CustomerInfoActivityFlingDetector(this));
	private final CustomerInfoActivityFlingListener flingListener = new CustomerInfoActivityFlingListener(this);

	// Local database instance
	private DBMain mDataBase = null;

	// Asynchronous data initialization
	private boolean sStartInitCustomerInfoDataFlag = false;
	/**
	 * sStartInitCustomerInfoDataFlag is true from the task's onPreExecute until its onPostExecute,
	 * which blocks a second load and makes onDestroy defer closing.
	 * sVisibleInitCustomerInfoDataFlag is set by the start stage and cleared by the finish stage,
	 * and decides whether the progress dialog is shown and removed.
	 */
	private boolean sVisibleInitCustomerInfoDataFlag = false;
	private Cursor mCustMemoCur = null;
	private Cursor mCustBalanceCur = null;
	/**
	 * The balance cursor is built on the worker thread into mPendingCustBalanceCur and moved to
	 * mCustBalanceCur only in the finish stage, so the balance adapter sees a new cursor only on
	 * the UI thread; closeCustomerInfoData closes whichever of the three is set.
	 */
	private Cursor mPendingCustBalanceCur = null;
	/**
	 * Set in onDestroy; the task's callbacks check it so that no dialog is shown and no view is
	 * filled after teardown, and the cursors and database are closed there instead.
	 */
	private boolean sDestroyedFlag = false;

	// Application variables (extracted from the Intent object)
	private String posid = "";
	private String postitle = "";
	/**
	 * Filled from Intent extras in onCreate and forwarded unchanged to the edit and operations
	 * screens; posid keys every query and update below.
	 */
	private String routeid = "";

	// Customer attributes
	private List<TaskObject> fullposattrs = new ArrayList<TaskObject>();

	// True if data changed
	private boolean dataChanged = false;

	// Customer balance
	private double debt = 0;
	/**
	 * Filled by the async stage: debt adds total minus received for each balance row, and overdue
	 * adds the same amount only for rows whose pmtdue is already past. Both stay 0 until a load
	 * finishes.
	 */
	private double overdue = 0;

	// Map variables
	private MapView map = null;
	private MapController mapController = null;
	private MyLocationOverlay whereAmI = null;
	private MapClickReceiver mapClickReceiver = null;
	/**
	 * Once posted, this runnable reposts itself on locListenerHandler every 10000 ms;
	 * resumeLocation posts it and pauseLocation removes it.
	 */
	private Runnable locListener = null;
	private Handler locListenerHandler = null;
	private MapItems mapItems = null;

	// Power-manager wake lock
	private PowerManager mPM = null;
	/**
	 * Keeps the screen on, dimmed, while the map pane is visible, and ON_AFTER_RELEASE keeps it
	 * lit a little after release. Only resumeLocation and pauseLocation acquire and release it,
	 * and they must stay paired, because by default a wake lock counts each acquire.
	 */
	private PowerManager.WakeLock mWL = null;

	// Customer location tracking
	private boolean posLocation = false;
	/**
	 * posLocation becomes true once the customer has coordinates, either loaded from the poses row
	 * or set by a map long press; updateItems draws a marker only then, and the finish stage warns
	 * while it stays false.
	 */
	private double posLat = 0;
	private double posLng = 0;

	// On-map touch events tracking
	private boolean eventLocation = false;
	/**
	 * Press state for the map long press: eventLocation marks a press still in progress, eventLat
	 * and eventLng hold its map point in degrees, and eventX and eventY hold its screen pixels. A
	 * move over 15 pixels, a lift or any other action resets all five.
	 */
	private double eventLat = 0;
	private double eventLng = 0;
	private float eventX = 0;
	private float eventY = 0;

	/*
	 * Activity implementation
	 * 
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView, and the custom title layout can be
		// set only after the content is in place; the window rejects the feature if it is
		// requested later.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.customer_info_main);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customer_info_main_title);
		centerTitleText = (TextView) findViewById(R.id.title_center);
		leftTitleText = (TextView) findViewById(R.id.title_left);
		rightTitleText = (TextView) findViewById(R.id.title_right);
		leftTitleText.setOnClickListener(clickListener);
		rightTitleText.setOnClickListener(clickListener);

		// Global title setup
		centerTitleText.setText(getString(R.string.titleCustomerInfo));
		// The titleLeft and titleRight format strings wrap the name of the neighbouring pane; the
		// info pane starts current, so its left neighbour is coordinates and its right neighbour
		// is balance, because the panes wrap around.
		leftTitleText.setText(getString(R.string.titleLeft,
				new Object[] { getString(R.string.titleCustomerCoords) }));
		rightTitleText.setText(getString(R.string.titleRight,
				new Object[] { getString(R.string.titleCustomerBalance) }));

		// Layout init
		flipper = (ViewFlipper) findViewById(R.id.details);
		custLayout1 = (LinearLayout) findViewById(R.id.cust_layout_1);
		custLayout2 = (LinearLayout) findViewById(R.id.cust_layout_2);
		custLayout3 = (LinearLayout) findViewById(R.id.cust_layout_3);
		custLayout4 = (LinearLayout) findViewById(R.id.cust_layout_4);
		custMemoListView = (ListView) findViewById(R.id.cust_memo_list);
		custBalanceListView = (ListView) findViewById(R.id.cust_balance_list);

		// Fling listener setup
		custLayout1.setOnTouchListener(flingListener);
		custLayout2.setOnTouchListener(flingListener);
		custLayout3.setOnTouchListener(flingListener);
		custLayout4.setOnTouchListener(flingListener);
		((TextView) findViewById(R.id.customer_title)).setOnTouchListener(flingListener);
		((TextView) findViewById(R.id.cust_location_info)).setOnTouchListener(flingListener);
		custMemoListView.setOnTouchListener(flingListener);
		custBalanceListView.setOnTouchListener(flingListener);

		custInfoScroll = (ScrollView) findViewById(R.id.cust_info_scroll);
		custInfoScroll.setOnTouchListener(flingListener);

		custInfoText = (TextView) findViewById(R.id.cust_info_text);
		custInfoText.setOnTouchListener(flingListener);

		// Buttons
		Button buttonEdit = (Button) findViewById(R.id.btEdit);
		buttonEdit.setOnClickListener(clickListener);
		Button buttonOperations = (Button) findViewById(R.id.btOperations);
		buttonOperations.setOnClickListener(clickListener);
		View btMyLocation = findViewById(R.id.btMyLocation);
		btMyLocation.setOnClickListener(clickListener);
		View btZoomToSpan = findViewById(R.id.btZoomToSpan);
		btZoomToSpan.setOnClickListener(clickListener);

		// Power manager
		mPM = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWL = mPM.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
				| PowerManager.ON_AFTER_RELEASE, pmTAG);

		// The database opens before initMap and the load, because the map click receiver and the
		// async stage both query it; it stays open until closeCustomerInfoData.
		mDataBase = new DBMain(this);
		mDataBase.openDB();
	
		// Input parameters
		Intent intent = getIntent();
		// These three extras are the screen's only input and are passed on as they are to the
		// child screens.
		routeid = intent.getStringExtra("routeid");
		posid = intent.getStringExtra("posid");
		postitle = intent.getStringExtra("postitle");

		((TextView) findViewById(R.id.customer_title)).setText(postitle);

		// The adapters read the activity's cursor fields at draw time, so they can be attached
		// before any data exists and show a single empty-data row until the finish stage notifies
		// them.
		custMemoListView.setAdapter(new CustMemoAdapter(this));
		custBalanceListView.setAdapter(new CustBalanceAdapter(this));

		((TextView) findViewById(R.id.cust_balance_summary)).setText(
				new StringBuilder().append(getString(R.string.lb_balance_debt)).append(" ").
				append(String.format("%.2f", debt)).append("; ").
				append(getString(R.string.lb_balance_overdue)).append(" ").
				append(String.format("%.2f", overdue)).toString());

		((Button) findViewById(R.id.btEdit)).setEnabled(mDataBase.isOperationEnabled(1));
		
		// The map is set up before the load starts, and the finish stage does not touch it; the
		// customer marker is built by resumeLocation when the map pane appears, after posLocation
		// is known.
		initMap();
		
		// Asynchronous loading
		initCustomerInfoData_StartStage();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

		AppLocale.checkLocale(this);
		
		// Layout/view setup
		View currView = flipper.getCurrentView();
		// Only the map pane needs location updates and the wake lock, so onResume and onPause
		// touch them only when that pane is current; the swipe handlers cover the pane changing
		// while the activity is resumed.
		if(currView == custLayout4) {
			// Register receivers and listeners only for visible pane
			resumeLocation();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Layout/view setup
		View currView = flipper.getCurrentView();
		if(currView == custLayout4) {
			// Unregister receivers and listeners only for visible pane
			pauseLocation();
		}
	}
	
	/**
	 * The database and the memo and balance cursors are closed before the parent teardown, or,
	 * while a load still runs, when that load finishes.
	 */
	@Override
	protected void onDestroy() {
		// The flag is set first so that a task still running sees it in onPostExecute; closing is
		// skipped here while the task is using the database and cursors, and onPostExecute closes
		// them instead.
		sDestroyedFlag = true;
		// Close local database linkage
		if (!sStartInitCustomerInfoDataFlag) {
			closeCustomerInfoData();
		}
		
		// Override parent method and call it
		super.onDestroy();
	}

	/**
	 * Closes each of the three cursors if it is set and nulls the field, so the adapters fall back
	 * to their empty-data row; the database closes last because the cursors come from it.
	 */
	private void closeCustomerInfoData() {
		if (mCustMemoCur != null) {
			mCustMemoCur.close();
			mCustMemoCur = null;
		}
		if (mCustBalanceCur != null) {
			mCustBalanceCur.close();
			mCustBalanceCur = null;
		}
		if (mPendingCustBalanceCur != null) {
			mPendingCustBalanceCur.close();
			mPendingCustBalanceCur = null;
		}
		mDataBase.closeDB();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// Only the first Back press is handled here; repeats from a held key, with a repeat count
		// above 0, fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// The result tells the caller whether coordinates were stored or a child screen
			// reported a change.
			if(dataChanged) {
				setResult(RESULT_OK, null);
			} else {
				setResult(RESULT_CANCELED, null);
			}
			finish();
			
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}

	/*
	 * Map service
	 */
	public void initMap() {
		// The map also gets the fling listener, so horizontal swipes on the map pane still flip
		// panes.
		map = (MapView) findViewById(R.id.map);
		map.setBuiltInZoomControls(true);
		map.setSatellite(false);
		map.setOnTouchListener(flingListener);

		// Controller
		mapController = map.getController();
		// The map starts at zoom level 15, whatever the customer or device location.
		mapController.setZoom(15);

		// Location
		whereAmI = new MyLocationOverlay(this, map);
		// Overlays are added in order: the my-location dot, then the touch receiver that detects
		// long presses, then the marker overlay built from posLocation.
		map.getOverlays().add(whereAmI);
		
		// Map touch receiver
		mapClickReceiver = new MapClickReceiver(this);
		map.getOverlays().add(mapClickReceiver);

		// Markers
		Drawable marker = getResources().getDrawable(R.drawable.mapmarker);
		// The bounds must be set before the drawable is handed to ItemizedOverlay, which draws it
		// using them; draw later moves the anchor to the bottom centre.
		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
		mapItems = new MapItems(this, marker);
		map.getOverlays().add(mapItems);
		
		map.postInvalidate();

		// Move to my location
		final Handler handler = new Handler();
		// Posting to a Handler delays the first pan to the device location until after onCreate
		// returns and the queued message runs; a null location leaves the map where it is.
		final Runnable mUpdateResults = new Runnable() {
			@Override
			public void run() {
				showLocation(DeviceLocationManager.getCurrentLocation());
			}
		};
		handler.post(mUpdateResults);

		// Location tracking handler
		if(locListenerHandler == null) {
			locListenerHandler = new Handler();
		}
		// Created only once, so that removeCallbacks in pauseLocation finds the same instance that
		// resumeLocation posted.
		if(locListener == null) {
			locListener = new Runnable() {
				@Override
				public void run() {
					if(locListenerHandler != null) {
						locListenerHandler.postDelayed(locListener, 10000);
					}
				}
			};
		}
	}
	
	/**
	 * Called when the map pane becomes current. It rebuilds the marker from posLocation, posts the
	 * 10-second runnable, starts my-location updates and acquires the wake lock. Each call must be
	 * matched by pauseLocation, as the swipe and lifecycle handlers do.
	 */
	private void resumeLocation() {
		if(mapItems != null) {
			if(map != null) {
				map.removeAllViews();
			}
			// clearItems resets the overlay's focus before updateItems rebuilds the single marker
			// from the current posLocation, posLat and posLng.
			mapItems.clearItems();
			mapItems.updateItems();
		}
		
		// Location tracking event handler
		if(locListenerHandler != null && locListener != null) {
			locListenerHandler.postDelayed(locListener, 10000);
		}
		if(whereAmI != null) {
			whereAmI.enableMyLocation();
			whereAmI.runOnFirstFix(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
		
		// Set awake
		if (mWL != null) {
			mWL.acquire();
		}
	}
	
	/**
	 * Undoes resumeLocation in reverse order: it releases the wake lock, stops my-location updates
	 * and removes the pending runnable.
	 */
	private void pauseLocation() {
		// Unset awake
		if (mWL != null) {
			mWL.release();
		}
		
		// Location tracking event handler
		if (whereAmI != null) {
			whereAmI.disableMyLocation();
		}

		// Location tracking handler
		if(locListenerHandler != null && locListener != null) {
			locListenerHandler.removeCallbacks(locListener);
		}
	}
	
	/**
	 * Converts degrees to the microdegree integers that GeoPoint takes, truncating any fraction;
	 * latitude 55.5, for example, becomes 55500000. A null location, such as when no fix is known,
	 * leaves the map unchanged.
	 */
	private void showLocation(Location location) {
		// Set current location data
		if(location != null) {
			GeoPoint locPoint = new GeoPoint((int) (location.getLatitude() * 1E6),
					(int) (location.getLongitude() * 1E6));
			mapController.animateTo(locPoint);
		}
	}

	// Doubles single quotes so a value can be embedded in an SQL string literal
	private static String sqlEscape(String value) {
		// Example: O'Brien becomes O''Brien, so the quote does not end the literal; a null value
		// is returned as null.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Runs on the UI thread from the long-press dialog's OK button. It updates the in-memory
	 * coordinates and dataChanged first, then writes the poses row and a location record, and
	 * finally rebuilds the marker so the map shows the new point.
	 */
	private void setPosLocation(double lat, double lng) {
		// Reset data
		posLocation = true;
		posLat = lat;
		posLng = lng;
		dataChanged = true;
			
		// Save data in the local database
		if (mDataBase != null) {
			// correctAgentInfo runs before the static DBMain.sAgentId is read below for the
			// merchid column.
			mDataBase.correctAgentInfo();
			
			// Poses table
			mDataBase.execSQL("UPDATE poses SET latitude = "
					+ String.valueOf(lat) + ", longitude = "
					+ String.valueOf(lng)
					+ " WHERE posid = '" + sqlEscape(posid) + "'");
			
			// Operation
			mDataBase.execSQL("CREATE TABLE IF NOT EXISTS operation_poses_location (docid TEXT,posid TEXT,docdate DATE DEFAULT (CURRENT_DATE),doctime TIME DEFAULT (CURRENT_TIME),hwid TEXT,merchid TEXT,latitude FLOAT,longitude FLOAT,battery_level INTEGER);");
			// Deleting this customer's earlier rows before the insert leaves only the new record
			// for this posid in operation_poses_location.
			mDataBase.execSQL("DELETE FROM operation_poses_location WHERE posid = '"
					+ sqlEscape(posid) + "'");
			// docid is a new random UUID for each stored location, and hwid is the device
			// identifier.
			String docid = UUID.randomUUID().toString();
			String hwid = new DeviceID(this).getDeviceID();
			
			// Date and time are formatted from a single Date, in the device's default time zone,
			// so both columns describe the same moment rather than relying on the table defaults.
			SimpleDateFormat sdf_d = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat sdf_t = new SimpleDateFormat("HH:mm:ss");
			Date currDate = new Date();
			String dateText = sdf_d.format(currDate);
			String timeText = sdf_t.format(currDate);
			String latText = String.valueOf(lat);
			String lngText = String.valueOf(lng);
			int batteryLevel = BatteryInfo.getBatteryLevel(this);
			// This local posid shadows the field and already holds the escaped value that the
			// insert uses.
			String posid = sqlEscape(this.posid);
			String sAgentId = DBMain.sAgentId;
			
			// latText and lngText come from String.valueOf(double), for example 55.5, and go in
			// unquoted as numbers, as does the battery level; the other values are quoted text.
			mDataBase.execSQL("INSERT INTO operation_poses_location (docid,docdate,doctime,latitude,longitude,battery_level,posid,hwid,merchid) VALUES ('"
							+ docid
							+ "','"
							+ dateText
							+ "','"
							+ timeText
							+ "',"
							+ latText
							+ ","
							+ lngText
							+ ","
							+ batteryLevel
							+ ",'"
							+ posid
							+ "','"
							+ hwid
							+ "','"
							+ sAgentId
							+ "')");
		}

		if(mapItems != null) {
			if(map != null) {
				map.removeAllViews();
			}
			mapItems.clearItems();
			mapItems.updateItems();
		}
	}

	/* (non-Javadoc)
	 * @see com.google.android.maps.MapActivity#isLocationDisplayed()
	 */
	@Override
	protected boolean isLocationDisplayed() {
		// Tells the map service whether the my-location overlay is active, which follows
		// resumeLocation and pauseLocation.
		return whereAmI.isMyLocationEnabled();
	}

	/* (non-Javadoc)
	 * @see com.google.android.maps.MapActivity#isRouteDisplayed()
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	/**********************************************************
	 ******************** CustomerInfo fling ******************
	 **********************************************************/
	private class CustomerInfoActivityFlingListener implements
	View.OnTouchListener {

		CustomerInfoActivityFlingListener(CustomerInfoActivity activity) {
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Passes back the detector's result, so false leaves the event to the touched view's
			// own scrolling and clicks.
			return flingDetector.onTouchEvent(event);
		}
	}

	private class CustomerInfoActivityFlingDetector extends
	GestureDetector.SimpleOnGestureListener {
		/**
		 * The thresholds scale with the screen: a flip needs horizontal travel over 80 percent of
		 * the display width, vertical drift of at most 20 percent of the display height and at
		 * most half the horizontal travel, and a horizontal speed over 200 pixels per second.
		 */
		private static final double SWIPE_MIN_DISTANCE_FACTOR = 0.8;
		private static final double SWIPE_MAX_OFF_PATH_FACTOR = 0.2;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;
		private Context context;

		CustomerInfoActivityFlingDetector(CustomerInfoActivity activity) {
			context = activity;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean gestureDetected = true;
			try {
				// Worked case on a 480 by 800 screen: the drift limit is (int)(800 * 0.2) = 160,
				// and travel must exceed (int)(480 * 0.8) = 384. A fling from x 450 to x 40 with
				// 30 pixels of drift travels 410; 30 is within both 160 and 410 / 2 = 205, so
				// onNextSwipeRequested runs if the speed is over 200.
				if (Math.abs(e1.getY() - e2.getY()) > (int) ((double) DeviceDisplayMetrics
						.getDisplayHeight(context) * SWIPE_MAX_OFF_PATH_FACTOR)
						|| Math.abs(e1.getY() - e2.getY()) > (Math.abs(e1
								.getX() - e2.getX()) / 2.0f)) {
					// user unintentionally moved up or down when flipping
					return false;
				}

				if (e1.getX() - e2.getX() > (int) ((double) DeviceDisplayMetrics
						.getDisplayWidth(context) * SWIPE_MIN_DISTANCE_FACTOR)
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// from right to left
					onNextSwipeRequested();
					return gestureDetected;
				} else if (e2.getX() - e1.getX() > (int) ((double) DeviceDisplayMetrics
						.getDisplayWidth(context) * SWIPE_MIN_DISTANCE_FACTOR)
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// from left to right
					onPrevSwipeRequested();
					return gestureDetected;
				}
			} catch (Throwable t) {
				// Any exception during the checks is swallowed, and the gesture is reported as not
				// handled.
				;
			}
			return false;
		}
	}

	/**********************************************************
	 ******************* CustomerInfo init ********************
	 **********************************************************/
	private void initCustomerInfoData_StartStage() {
		// Resets state on the UI thread before a load: it empties the attribute list and closes
		// the memo and balance cursors so the adapters fall back to their empty-data row. A new
		// task starts only if none is running; otherwise the running task's finish stage refreshes
		// the views.
		fullposattrs.clear();

		if (mCustMemoCur != null) {
			mCustMemoCur.close();
			mCustMemoCur = null;
		}

		if (mCustBalanceCur != null) {
			mCustBalanceCur.close();
			mCustBalanceCur = null;
		}

		sVisibleInitCustomerInfoDataFlag = true;

		if (!sStartInitCustomerInfoDataFlag) {
			new InitCustomerInfoData().execute();
		}
	}

	/**
	 * Called from doInBackground. It reads the customer row from poses and takes its coordinates
	 * only when both columns are non-blank. Then, for each category in code order, it adds a type
	 * 0 header TaskObject followed by type 1 entries for that category's attributes. Each
	 * attribute's value and details come from poses columns named attr_ plus the code plus a
	 * suffix, for example attr_A1_qty for code A1.
	 */
	private void initCustomerInfoData_AsyncStage() {
		// Select data from database
		Cursor cursorPos = null;
		Cursor cursorCategory = null;
		Cursor cursorAttrs = null;

		cursorPos = mDataBase.querySQL("SELECT * FROM poses WHERE posid = '"
				+ sqlEscape(posid) + "'");
		try {
		// With no poses row for posid, no category or attribute is read and the sheet stays empty;
		// memos and balance are still queried below.
		if (cursorPos.moveToFirst()) {
			if(cursorPos.getString(cursorPos.getColumnIndex("latitude")) != null &&
					cursorPos.getString(cursorPos.getColumnIndex("latitude")).trim().length() > 0 &&
					cursorPos.getString(cursorPos.getColumnIndex("longitude")) != null &&
					cursorPos.getString(cursorPos.getColumnIndex("longitude")).trim().length() > 0) {
				posLocation = true;
				posLat = cursorPos.getDouble(cursorPos.getColumnIndex("latitude"));
				posLng = cursorPos.getDouble(cursorPos.getColumnIndex("longitude"));
			}
			
			cursorCategory = mDataBase
					.querySQL("SELECT categoryid, name, code FROM posattrs_category ORDER BY code");
			if (cursorCategory.moveToFirst()) {
				do {
					String categoryId = cursorCategory.getString(cursorCategory
							.getColumnIndex("categoryid"));
					String categoryCode = cursorCategory.getString(cursorCategory
							.getColumnIndex("code"));
					String categoryName = cursorCategory.getString(cursorCategory
							.getColumnIndex("name"));
					TaskObject tmpTask = new TaskObject(
							0, "", categoryId,
							categoryCode, categoryName, "", "");
					fullposattrs.add(tmpTask);

					cursorAttrs = mDataBase
							.querySQL("SELECT attrid, code, desc, descval, type, dparamset FROM posattrs_base WHERE categoryid = '"
									+ sqlEscape(categoryId) + "' ORDER BY code");
					// A category with no attributes still contributes its header line.
					if (cursorAttrs.moveToFirst()) {
						do {
							String attrCode = cursorAttrs.getString(cursorAttrs
									.getColumnIndex("code"));

							tmpTask = new TaskObject(
									1, categoryId,
									cursorAttrs.getString(cursorAttrs
											.getColumnIndex("attrid")),
									attrCode,
									cursorAttrs.getString(cursorAttrs
											.getColumnIndex("desc")),
									cursorPos.getString(cursorPos
											.getColumnIndex("attr_" + attrCode)),
									cursorAttrs.getString(cursorAttrs
											.getColumnIndex("type")));
							tmpTask.setDescVal(cursorAttrs.getString(cursorAttrs
									.getColumnIndex("descval")));
							tmpTask.setDParamSet(cursorAttrs
									.getInt(cursorAttrs
											.getColumnIndex("dparamset")));
							tmpTask.setQty(cursorPos
									.getDouble(cursorPos
											.getColumnIndex("attr_"
													+ attrCode + "_qty")));
							tmpTask.setState(cursorPos.getInt(cursorPos
									.getColumnIndex("attr_" + attrCode
											+ "_state")));
							tmpTask.setDate(cursorPos.getString(cursorPos
									.getColumnIndex("attr_" + attrCode
											+ "_date")));
							tmpTask.setTime(cursorPos.getString(cursorPos
									.getColumnIndex("attr_" + attrCode
											+ "_time")));
							tmpTask.setNote(cursorPos.getString(cursorPos
									.getColumnIndex("attr_" + attrCode
											+ "_note")));
							tmpTask.setNumVal(cursorPos.getDouble(cursorPos
									.getColumnIndex("attr_" + attrCode
											+ "_numval")));
							tmpTask.setStrVal(cursorPos.getString(cursorPos
									.getColumnIndex("attr_" + attrCode
											+ "_strval")));
							tmpTask.setPrmCode(cursorPos.getString(cursorPos
									.getColumnIndex("attr_" + attrCode
											+ "_prmcode")));
							fullposattrs.add(tmpTask);
						} while (cursorAttrs.moveToNext());
					}
					// Each category's attribute cursor is closed before the next query replaces
					// it; the finally block covers any cursors left open when an exception stops
					// the loop.
					cursorAttrs.close();
				} while (cursorCategory.moveToNext());
			}
			cursorCategory.close();
		}

		cursorPos.close();
		} finally {
			// The isClosed checks keep cursors already closed on the normal path from being closed
			// again.
			if (cursorAttrs != null && !cursorAttrs.isClosed()) {
				cursorAttrs.close();
			}
			if (cursorCategory != null && !cursorCategory.isClosed()) {
				cursorCategory.close();
			}
			if (cursorPos != null && !cursorPos.isClosed()) {
				cursorPos.close();
			}
		}

		// The memo cursor goes straight into mCustMemoCur, newest createdate first, and stays open
		// for the memo adapter until the next load or closeCustomerInfoData.
		mCustMemoCur = mDataBase
				.querySQL("SELECT * FROM poses_memo WHERE posid = '" + sqlEscape(posid) + "' ORDER BY createdate DESC");

		// The totals restart at zero so a reload does not add onto the previous figures.
		debt = 0;
		overdue = 0;
		// overduehighlite is 1 when pmtdue sorts before date('now'), a text in YYYY-MM-DD form in
		// UTC.
		// The cursor reaches the adapter in FinishStage, on the UI thread.
		Cursor cur = mDataBase
				.querySQL("SELECT balanceid, posid, docnumber, doctype, date, pmtdue, highlite, received, total, notes, CASE WHEN pmtdue < date('now') THEN 1 ELSE 0 END as overduehighlite FROM poses_balance WHERE posid = '" + sqlEscape(posid) + "' ORDER BY date ASC");
		mPendingCustBalanceCur = cur;
		// Example: one overdue row with total 100 and received 40 and one row not yet due with
		// total 50 and nothing received give debt 60 + 50 = 110 and overdue 60. The adapter later
		// moves the cursor to each row itself.
		if(cur.moveToFirst()) {
			do {
				debt += cur.getDouble(cur.getColumnIndex("total")) - cur.getDouble(cur.getColumnIndex("received"));
				if(cur.getInt(cur.getColumnIndex("overduehighlite")) > 0) {
					overdue += cur.getDouble(cur.getColumnIndex("total")) - cur.getDouble(cur.getColumnIndex("received"));
				}
			} while(cur.moveToNext());
		}
	}

	/**
	 * Runs on the UI thread from onPostExecute and is the only place where the new balance cursor
	 * reaches its adapter. It builds HTML for the attribute sheet, refreshes the summary and both
	 * lists, and may then warn about missing coordinates.
	 */
	private void initCustomerInfoData_FinishStage() {
		sVisibleInitCustomerInfoDataFlag = false;
		mCustBalanceCur = mPendingCustBalanceCur;
		mPendingCustBalanceCur = null;

		custInfoText.setText("");
		StringBuilder sbTmp = new StringBuilder();
		for (int i = 0; i < fullposattrs.size(); i++) {
			TaskObject attr = fullposattrs.get(i);
			// Type 0 entries are category headers, drawn bold and red between blank lines; all
			// other entries print as a bold description and colon followed by the value.
			if (attr.getObjectType() == 0) {
				sbTmp.append("<br>").append("<span>").append("<font color=\"#FF0000\">")
						.append("<b>").append(attr.getDesc()).append("</b>")
						.append("</font>").append("</span>").append("<br>")
						.append("<br>").toString();
			} else {
				sbTmp.append("<b>").append(attr.getDesc()).append(": ")
						.append("</b>").append(attr.getValue()).append("<br>")
						.toString();
			}
		}
		custInfoText.setText(Html.fromHtml(sbTmp.toString()));

		((TextView) findViewById(R.id.cust_balance_summary)).setText(
				new StringBuilder().append(getString(R.string.lb_balance_debt)).append(" ").
				append(String.format("%.2f", debt)).append("; ").
				append(getString(R.string.lb_balance_overdue)).append(" ").
				append(String.format("%.2f", overdue)).toString());

		((BaseAdapter)(custMemoListView.getAdapter())).notifyDataSetChanged();
		((BaseAdapter)(custBalanceListView.getAdapter())).notifyDataSetChanged();

		// The warning appears when the preference returns a value above 0 and the customer still
		// has no coordinates after loading.
		if((SetupPreferencesActivity.getWarnIfPosesWithoutLocation(this) > 0) && !posLocation) {
			AlertDialog warningDlg = new AlertDialog.Builder(this)
			.setMessage(getString(R.string.msg_customer_without_location))
			.setTitle(android.R.string.dialog_alert_title)
			.setPositiveButton(android.R.string.ok, null)
			.setCancelable(true)
			.show();
		}
	}

	/**
	 * onPreExecute, onProgressUpdate and onPostExecute run on the UI thread, while doInBackground
	 * runs the async stage on a worker thread.
	 */
	private class InitCustomerInfoData extends AsyncTask<String, String, Void> {

		@Override
		protected Void doInBackground(String... parameter) {
			try {
				initCustomerInfoData_AsyncStage();
			} catch (Exception e) {
				// A failure is reported as a two-part progress message, the text and then the
				// exception string, which log shows on the UI thread; data loaded before the
				// failure is kept.
				publishProgress(getString(R.string.err_InitCustomerInfoDataUnknownException),
						e.toString());
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			if (!sDestroyedFlag) {
				log(progress[0], progress[1]);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Set before the background work starts, which blocks a second load and makes
			// onDestroy leave closing to onPostExecute.
			sStartInitCustomerInfoDataFlag = true;

			if (sVisibleInitCustomerInfoDataFlag) {
				showDialog(DIALOG_DATALOADING_KEY);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Cleared first, so that the close below for a destroyed activity and any later start
			// are not blocked.
			sStartInitCustomerInfoDataFlag = false;

			if (sDestroyedFlag) {
				closeCustomerInfoData();
				return;
			}

			if (sVisibleInitCustomerInfoDataFlag) {
				removeDialog(DIALOG_DATALOADING_KEY);
			}

			// Runs unless the activity is destroyed, even after a failed load, so the summary and
			// lists show whatever was loaded.
			initCustomerInfoData_FinishStage();
		}
	}

	/**********************************************************
	 ******************** Swipe processing ********************
	 **********************************************************/
	private void onNextSwipeRequested() {
		// Flips forward with left-push animations, then sets the titles for the new pane: the
		// centre shows its name, the left its previous pane and the right its next, wrapping from
		// the map pane back to the info pane. Leaving the map pane stops location work and
		// entering it starts it, which keeps the wake lock balanced.
		View oldView = flipper.getCurrentView();
		flipper.setInAnimation(AnimationUtils.loadAnimation(
				flipper.getContext(), R.anim.push_left_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(
				flipper.getContext(), R.anim.push_left_out));
		flipper.showNext();
		View currView = flipper.getCurrentView();
		if (currView == custLayout1) {
			centerTitleText.setText(getString(R.string.titleCustomerInfo));
			leftTitleText.setText(getString(R.string.titleLeft,
					new Object[] { getString(R.string.titleCustomerCoords) }));
			rightTitleText.setText(getString(R.string.titleRight,
					new Object[] { getString(R.string.titleCustomerBalance) }));
			if(oldView == custLayout4) {
				pauseLocation();
			}
		} else if (currView == custLayout2) {
			centerTitleText.setText(getString(R.string.titleCustomerBalance));
			leftTitleText.setText(getString(R.string.titleLeft,
					new Object[] { getString(R.string.titleCustomerInfo) }));
			rightTitleText.setText(getString(R.string.titleRight,
					new Object[] { getString(R.string.titleCustomerMemo) }));
			if(oldView == custLayout4) {
				pauseLocation();
			}
		} else if (currView == custLayout3) {
			centerTitleText.setText(getString(R.string.titleCustomerMemo));
			leftTitleText.setText(getString(R.string.titleLeft,
					new Object[] { getString(R.string.titleCustomerBalance) }));
			rightTitleText.setText(getString(R.string.titleRight,
					new Object[] { getString(R.string.titleCustomerCoords) }));
			if(oldView == custLayout4) {
				pauseLocation();
			}
		} else if (currView == custLayout4) {
			centerTitleText.setText(getString(R.string.titleCustomerCoords));
			leftTitleText.setText(getString(R.string.titleLeft,
					new Object[] { getString(R.string.titleCustomerMemo) }));
			rightTitleText.setText(getString(R.string.titleRight,
					new Object[] { getString(R.string.titleCustomerInfo) }));
			resumeLocation();
		}
	}

	/**
	 * Flips backward with right-push animations and showPrevious, then sets titles and starts or
	 * stops location work for the new pane in the same way as onNextSwipeRequested.
	 */
	private void onPrevSwipeRequested() {
		View oldView = flipper.getCurrentView();
		flipper.setInAnimation(AnimationUtils.loadAnimation(
				flipper.getContext(), R.anim.push_right_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(
				flipper.getContext(), R.anim.push_right_out));
		flipper.showPrevious();
		View currView = flipper.getCurrentView();
		if (currView == custLayout1) {
			centerTitleText.setText(getString(R.string.titleCustomerInfo));
			leftTitleText.setText(getString(R.string.titleLeft,
					new Object[] { getString(R.string.titleCustomerCoords) }));
			rightTitleText.setText(getString(R.string.titleRight,
					new Object[] { getString(R.string.titleCustomerBalance) }));
			if(oldView == custLayout4) {
				pauseLocation();
			}
		} else if (currView == custLayout2) {
			centerTitleText.setText(getString(R.string.titleCustomerBalance));
			leftTitleText.setText(getString(R.string.titleLeft,
					new Object[] { getString(R.string.titleCustomerInfo) }));
			rightTitleText.setText(getString(R.string.titleRight,
					new Object[] { getString(R.string.titleCustomerMemo) }));
			if(oldView == custLayout4) {
				pauseLocation();
			}
		} else if (currView == custLayout3) {
			centerTitleText.setText(getString(R.string.titleCustomerMemo));
			leftTitleText.setText(getString(R.string.titleLeft,
					new Object[] { getString(R.string.titleCustomerBalance) }));
			rightTitleText.setText(getString(R.string.titleRight,
					new Object[] { getString(R.string.titleCustomerCoords) }));
			if(oldView == custLayout4) {
				pauseLocation();
			}
		} else if (currView == custLayout4) {
			centerTitleText.setText(getString(R.string.titleCustomerCoords));
			leftTitleText.setText(getString(R.string.titleLeft,
					new Object[] { getString(R.string.titleCustomerMemo) }));
			rightTitleText.setText(getString(R.string.titleRight,
					new Object[] { getString(R.string.titleCustomerInfo) }));
			resumeLocation();
		}
	}

	/**********************************************************
	 ****************** Menu call processing ******************
	 **********************************************************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// An OK from the edit screen reloads the whole record because the attributes may have
		// changed; any other result code leaves the views as they are.
		if (requestCode == MSG_EDIT) {
			if (resultCode == RESULT_OK) {
				dataChanged = true;
				initCustomerInfoData_StartStage();
			}
		} else if (requestCode == MSG_OPERATIONS) {
			if (resultCode == RESULT_OK) {
				dataChanged = true;
			}
		}
	}

	/**********************************************************
	 ********************** UI Listener ***********************
	 **********************************************************/
	private class CustomerInfoActivityOnClickListener implements
	View.OnClickListener {

		CustomerInfoActivityOnClickListener(CustomerInfoActivity activity) {
		}

		@Override
		public void onClick(View src) {
			// The title labels act as previous and next buttons; the other sources are matched by
			// view id.
			if (src == leftTitleText) {
				onPrevSwipeRequested();
			} else if (src == rightTitleText) {
				onNextSwipeRequested();
			} else if (src.getId() == R.id.btEdit) {
				Intent editCustomerInfoAction = new Intent(
						CustomerInfoActivity.this,
						EditCustomerInfoActivity.class);
				editCustomerInfoAction.putExtra("routeid", routeid);
				editCustomerInfoAction.putExtra("posid", posid);
				editCustomerInfoAction.putExtra("postitle", postitle);
				// The result comes back in onActivityResult under MSG_EDIT.
				startActivityForResult(editCustomerInfoAction, MSG_EDIT);
			} else if (src.getId() == R.id.btOperations) {
				Intent customerInfoAction = new Intent(
						CustomerInfoActivity.this,
						MainOperationsActivity.class);
				customerInfoAction.putExtra("routeid", routeid);
				customerInfoAction.putExtra("posid", posid);
				customerInfoAction.putExtra("postitle", postitle);
				startActivityForResult(customerInfoAction, MSG_OPERATIONS);
			} else if (src.getId() == R.id.btMyLocation) {
				if(mapController != null) {
					showLocation(DeviceLocationManager.getCurrentLocation());
				}
			} else if (src.getId() == R.id.btZoomToSpan) {
				// Zooms to fit the customer marker together with the device location, when one is
				// known, then centres on the middle of that box; it does nothing while there is no
				// marker.
				if(mapController != null && mapItems != null && mapItems.size() > 0) {
					mapController.zoomToSpan(mapItems.getSpanLatE6(), mapItems.getSpanLonE6());
					mapController.animateTo(mapItems.getSpanCenter());
				}
			}
		}
	}

	/*******************************************************************
	 ****************************** Dialogs ****************************
	 *******************************************************************/
	@Override
	protected Dialog onCreateDialog(int id) {
		// DIALOG_DATALOADING_KEY is the only id handled; its dialog is indeterminate and cannot be
		// cancelled, so it stays until onPostExecute removes it.
		ProgressDialog dialog = null;

		switch (id) {
		case DIALOG_DATALOADING_KEY:
			dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.msg_dataLoading));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);

			return dialog;
		default:
			return null;
		}
	}

	/*******************************************************************
	 ******************************* Log *******************************
	 *******************************************************************/
	private void log(String msg, String error) {
		// A null error means there is nothing to report, so no dialog appears; a null msg prints
		// as null.
		if (error != null) {
			AlertDialog infoDlg = new AlertDialog.Builder(this)
			.setMessage(new StringBuilder(String.valueOf(msg)).append(":\n").append(error)
					.toString()).setTitle(android.R.string.dialog_alert_title)
					.setPositiveButton(android.R.string.ok, null)
					.setCancelable(true).show();
		}
	}

	/*******************************************************************
	 ******************************* Balance *******************************
	 *******************************************************************/
	private class CustBalanceAdapter extends BaseAdapter {
		/**
		 * Reads mCustBalanceCur at draw time and holds no cursor of its own, so the activity can
		 * swap or close it and then call notifyDataSetChanged.
		 */
		private LayoutInflater mInflater;

		public CustBalanceAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * The number of rows in the balance cursor, or one row for the
		 * empty-data placeholder.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
			// Example: 3 balance rows give 3; no rows, or no cursor yet, give 1, and getView fills
			// that single row with the empty-data text.
			return ((mCustBalanceCur != null) && (mCustBalanceCur.getCount() != 0)) ? mCustBalanceCur.getCount() : 1;
		}

		/**
		 * Returns the position itself as the item.
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public Object getItem(int position) {
			return position;
		}

		/**
		 * Use the position as the id.
		 * 
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			boolean highlite = false;
			// A row is highlighted when either the stored highlite flag or the query's
			// overduehighlite flag is above 0.
			if((mCustBalanceCur != null) && (position < mCustBalanceCur.getCount())) {
				mCustBalanceCur.moveToPosition(position);
				if(mCustBalanceCur.getInt(mCustBalanceCur.getColumnIndex("highlite")) > 0) {
					highlite = true;
				}
				if(mCustBalanceCur.getInt(mCustBalanceCur.getColumnIndex("overduehighlite")) > 0) {
					highlite = true;
				}
			}
			
			if(convertView == null) {
				if(highlite) {
					convertView = mInflater.inflate(R.layout.cust_balance_result_highlited, null);
				} else {
					convertView = mInflater.inflate(R.layout.cust_balance_result, null);
				}
			} else {
				// Recycled views come in two layouts; a recycled view is reused only if its root
				// id matches the layout this row needs, and otherwise a new one is inflated.
				if(highlite) {
					if(convertView.getId() != R.id.cust_balance_result_highlited) {
						convertView = mInflater.inflate(R.layout.cust_balance_result_highlited, null);
					}
				} else {
					if(convertView.getId() != R.id.cust_balance_result) {
						convertView = mInflater.inflate(R.layout.cust_balance_result, null);
					}
				}
			}
			
			// tvRow0 gets the date, document type and number; tvRow1 gets the total, the open
			// amount (total minus received), the due date, and the notes when they are non-blank.
			// Gravity and visibility are reset each time because a recycled view may have held the
			// empty-data row.
			if((mCustBalanceCur != null) && (position < mCustBalanceCur.getCount())) {
				TextView tvRow0 = (TextView) convertView.findViewById(R.id.row_0);
				TextView tvRow1 = (TextView) convertView.findViewById(R.id.row_1);
				tvRow0.setGravity(Gravity.LEFT);
				tvRow1.setVisibility(View.VISIBLE);
				tvRow0.setText(new StringBuilder().
						append(mCustBalanceCur.getString(mCustBalanceCur.getColumnIndex("date"))).append(" ").
						append(mCustBalanceCur.getString(mCustBalanceCur.getColumnIndex("doctype"))).append(" ").
						append(mCustBalanceCur.getString(mCustBalanceCur.getColumnIndex("docnumber"))).
						toString());
				StringBuilder row1 = new StringBuilder();
				row1.append(getString(R.string.lb_balance_total)).
					append(" ").append(String.format("%.2f", mCustBalanceCur.getDouble(mCustBalanceCur.getColumnIndex("total")))).append(";\t").
					append(getString(R.string.lb_balance_pmttotal)).
					append(" ").append(String.format("%.2f", mCustBalanceCur.getDouble(mCustBalanceCur.getColumnIndex("total")) - mCustBalanceCur.getDouble(mCustBalanceCur.getColumnIndex("received")))).append("\r\n").
					append(getString(R.string.lb_balance_pmtdue)).
					append(" ").append(mCustBalanceCur.getString(mCustBalanceCur.getColumnIndex("pmtdue")));
				if(mCustBalanceCur.getString(mCustBalanceCur.getColumnIndex("notes")).trim().length() > 0) {
					row1.append("\r\n").
					append(getString(R.string.lb_balance_notes)).
					append(" ").append(mCustBalanceCur.getString(mCustBalanceCur.getColumnIndex("notes")));
				}
				tvRow1.setText(row1.toString());
			} else {
				TextView tvRow0 = (TextView) convertView.findViewById(R.id.row_0);
				TextView tvRow1 = (TextView) convertView.findViewById(R.id.row_1);
				tvRow0.setGravity(Gravity.CENTER_HORIZONTAL);
				tvRow0.setText(getString(R.string.lb_empty_data));
				tvRow1.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	/*******************************************************************
	 ******************************* MemoCur *******************************
	 *******************************************************************/
	private class CustMemoAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public CustMemoAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * The number of rows in the memo cursor, or one row for the
		 * empty-data placeholder.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
			return ((mCustMemoCur != null) && (mCustMemoCur.getCount() != 0)) ? mCustMemoCur.getCount() : 1;
		}

		/**
		 * Returns the position itself as the item.
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public Object getItem(int position) {
			return position;
		}

		/**
		 * Use the position as the id.
		 * 
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// Uses the same empty-row scheme as the balance adapter, with mCustMemoCur and a
			// single layout; gravity and visibility are reset because a recycled view may hold the
			// placeholder.
			if(convertView == null) {
				convertView = mInflater.inflate(R.layout.cust_memo_result, null);
			}
			
			if((mCustMemoCur != null) && (position < mCustMemoCur.getCount())) {
				mCustMemoCur.moveToPosition(position);
				TextView tvDesc = (TextView) convertView.findViewById(R.id.memo_desc);
				TextView tvText = (TextView) convertView.findViewById(R.id.memo_text);
				tvDesc.setGravity(Gravity.LEFT);
				tvText.setVisibility(View.VISIBLE);
				tvDesc.setText(mCustMemoCur.getString(mCustMemoCur.getColumnIndex("createdate")));
				tvText.setText(mCustMemoCur.getString(mCustMemoCur.getColumnIndex("memotext")));
			} else {
				TextView tvDesc = (TextView) convertView.findViewById(R.id.memo_desc);
				TextView tvText = (TextView) convertView.findViewById(R.id.memo_text);
				tvDesc.setGravity(Gravity.CENTER_HORIZONTAL);
				tvDesc.setText(getString(R.string.lb_empty_data));
				tvText.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	/**********************************************************
	 ******************* Map click receiver *******************
	 **********************************************************/
	private final class CancelOnClickListener implements DialogInterface.OnClickListener {
		private Context context;
		private double lat;
		private double lng;

		public CancelOnClickListener(Context context, double lat,
				double lng) {
			this.context = context;
			this.lat = lat;
			this.lng = lng;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Ничего не делаем
		}
	}

	/**
	 * Captures the pressed point when the dialog is built, so OK stores those coordinates even
	 * though the press fields are reset afterwards.
	 */
	private final class OkOnClickListener implements DialogInterface.OnClickListener {
		private Context context;
		private double lat;
		private double lng;

		public OkOnClickListener(Context context, double lat, double lng) {
			this.context = context;
			this.lat = lat;
			this.lng = lng;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			CustomerInfoActivity.this.setPosLocation(lat, lng);
		}
	}

	/**
	 * Detects a long press on the map without consuming events: a press held for about 700 ms
	 * within 15 pixels of where it started asks whether to store that point as the customer's
	 * location, provided operation 1 is enabled.
	 */
	private class MapClickReceiver extends Overlay {
		private Context context = null;

		public MapClickReceiver(Context context) {
			super();

			this.context = context;
		}

		@Override
		public boolean onTouchEvent(MotionEvent e, MapView mapView) {
			// Masking with ACTION_MASK strips the pointer index bits, so multi-touch actions
			// compare correctly.
			if ((e.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
				// A second DOWN while a press is still tracked is ignored, so the first press
				// keeps its point.
				if(!eventLocation) {
					eventLocation = true;
					eventX = e.getX();
					eventY = e.getY();
	
					// The projection maps the press pixel to microdegrees, and dividing by 1E6
					// gives degrees; 55500000, for example, becomes 55.5.
					GeoPoint p = mapView.getProjection().fromPixels(Math.round(eventX), Math.round(eventY));
					eventLat = p.getLatitudeE6() / 1E6;
					eventLng = p.getLongitudeE6() / 1E6;

					if(mDataBase.isOperationEnabled(1)) {
						Handler handler = new Handler();
						// The dialog check runs 700 ms later; by then a move or a lift will have
						// reset eventLocation, and in that case nothing is shown.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								showSetPosLocationDlg();
							}
						}, 700);
					}
				}
			} else if ((e.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
				// Movement over 15 pixels on either axis counts as a drag and cancels the pending
				// long press while the map pans.
				if(eventLocation && (Math.abs(eventX - e.getX()) > 15f || Math.abs(eventY - e.getY()) > 15f)) {
					eventLocation = false;
					eventLat = 0;
					eventLng = 0;
					eventX = 0;
					eventY = 0;
				}
			} else if ((e.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
				eventLocation = false;
				eventLat = 0;
				eventLng = 0;
				eventX = 0;
				eventY = 0;
			} else {
				eventLocation = false;
				eventLat = 0;
				eventLng = 0;
				eventX = 0;
				eventY = 0;
			}
		
			// Returning false leaves the event to the other overlays and the map, so panning and
			// zooming still work.
			return false;
		}

		@Override
		public boolean onTap(GeoPoint p, MapView map) {
			return false;
		}

		private void showSetPosLocationDlg() {
			// An eventLat or eventLng of exactly 0 counts as no point, so a press on the equator
			// or the prime meridian does not prompt. eventLocation is cleared first so the same
			// press shows the dialog only once.
			if(eventLocation && eventLat != 0 && eventLng != 0) {
				eventLocation = false;

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
				builder.setTitle(R.string.lb_cust_location_dlg_title);
				builder.setMessage(String.format(context.getString(R.string.lb_cust_location_dlg_msg), 
						String.valueOf(eventLat), String.valueOf(eventLng)));
				// The dialog cannot be cancelled, so the user must choose OK, which stores the
				// point, or Cancel, which does nothing.
				builder.setCancelable(false);
				builder.setPositiveButton(getString(R.string.lb_ok), 
						new OkOnClickListener(context, eventLat, eventLng));
				builder.setNegativeButton(getString(R.string.lb_cancel), 
						new CancelOnClickListener(context, eventLat, eventLng));
		
				AlertDialog dialog = builder.create();
				
				dialog.show();
			}
		}
	}
	
	/**********************************************************
	 *********************** Map items ************************
	 **********************************************************/
	private class MapOverlayItems extends OverlayItem {
		/**
		 * The item's index in MapItems.locations, fixed at creation; updateItems uses 0 for its
		 * single marker.
		 */
		private int position = -1;
		
		public MapOverlayItems(GeoPoint point, String title, String snippet, int position) {
			super(point, title, snippet);
			
			this.position = position;
		}

		public int getPosition() {
			return position;
		}
	}

	/**********************************************************
	 *********************** Map items ************************
	 **********************************************************/
	private class MapItems extends ItemizedOverlay {
		/**
		 * Holds at most one item, the customer marker, after updateItems; populate must follow
		 * each change so ItemizedOverlay reads size and createItem again.
		 */
		private List<MapOverlayItems> locations = new ArrayList<MapOverlayItems>();
		private Context context = null;
		private Drawable marker = null;

		public MapItems(Context context, Drawable marker) {
			super(marker);
			
			this.marker = marker;
			this.context = context;
			
			// populate runs on the empty list so the overlay is in a valid state before any item
			// exists.
			populate();
		}

		/**
		 * Returns the latitude height, in microdegrees, of the bounding box around the markers and
		 * the device location, if there is one. Example: a marker at 55500000 and the device at
		 * 55520000 give 20000. The zoom button calls it only when size() is above 0, so there is
		 * at least one point.
		 */
		public int getSpanLatE6() {
			int minLat = Integer.MAX_VALUE;
			int maxLat = Integer.MIN_VALUE;
			int minLon = Integer.MAX_VALUE;
			int maxLon = Integer.MIN_VALUE;

			for (MapOverlayItems item : locations) {
				int lat = item.getPoint().getLatitudeE6();
				int lon = item.getPoint().getLongitudeE6();

				maxLat = Math.max(lat, maxLat);
				minLat = Math.min(lat, minLat);
				maxLon = Math.max(lon, maxLon);
				minLon = Math.min(lon, minLon);
			}

			// Insert my position for span counting
			Location location = DeviceLocationManager.getCurrentLocation();
			if(location != null) {
				GeoPoint locPoint = new GeoPoint((int) (location.getLatitude() * 1E6),
						(int) (location.getLongitude() * 1E6));
	
				int lat = locPoint.getLatitudeE6();
				int lon = locPoint.getLongitudeE6();
	
				maxLat = Math.max(lat, maxLat);
				minLat = Math.min(lat, minLat);
				maxLon = Math.max(lon, maxLon);
				minLon = Math.min(lon, minLon);
			}

			return  Math.abs(maxLat - minLat);
		}

		/**
		 * Uses the same bounding box as getSpanLatE6, measured across longitudes.
		 */
		public int getSpanLonE6() {
			int minLat = Integer.MAX_VALUE;
			int maxLat = Integer.MIN_VALUE;
			int minLon = Integer.MAX_VALUE;
			int maxLon = Integer.MIN_VALUE;

			for (MapOverlayItems item : locations) {
				int lat = item.getPoint().getLatitudeE6();
				int lon = item.getPoint().getLongitudeE6();

				maxLat = Math.max(lat, maxLat);
				minLat = Math.min(lat, minLat);
				maxLon = Math.max(lon, maxLon);
				minLon = Math.min(lon, minLon);
			}

			// Insert my position for span counting
			Location location = DeviceLocationManager.getCurrentLocation();
			if(location != null) {
				GeoPoint locPoint = new GeoPoint((int) (location.getLatitude() * 1E6),
						(int) (location.getLongitude() * 1E6));
	
				int lat = locPoint.getLatitudeE6();
				int lon = locPoint.getLongitudeE6();
	
				maxLat = Math.max(lat, maxLat);
				minLat = Math.min(lat, minLat);
				maxLon = Math.max(lon, maxLon);
				minLon = Math.min(lon, minLon);
			}

			return  Math.abs(maxLon - minLon);
		}

		/**
		 * Finds the centre of that bounding box by integer halving; a marker latitude of 55500000
		 * and a device latitude of 55520000 give 55510000.
		 */
		public GeoPoint getSpanCenter() {
			int minLat = Integer.MAX_VALUE;
			int maxLat = Integer.MIN_VALUE;
			int minLon = Integer.MAX_VALUE;
			int maxLon = Integer.MIN_VALUE;

			for (MapOverlayItems item : locations) {
				int lat = item.getPoint().getLatitudeE6();
				int lon = item.getPoint().getLongitudeE6();

				maxLat = Math.max(lat, maxLat);
				minLat = Math.min(lat, minLat);
				maxLon = Math.max(lon, maxLon);
				minLon = Math.min(lon, minLon);
			}

			// Insert my position for span counting
			Location location = DeviceLocationManager.getCurrentLocation();
			if(location != null) {
				GeoPoint locPoint = new GeoPoint((int) (location.getLatitude() * 1E6),
						(int) (location.getLongitude() * 1E6));
	
				int lat = locPoint.getLatitudeE6();
				int lon = locPoint.getLongitudeE6();
	
				maxLat = Math.max(lat, maxLat);
				minLat = Math.min(lat, minLat);
				maxLon = Math.max(lon, maxLon);
				minLon = Math.min(lon, minLon);
			}

			// Построить границы и вернуть центр
			return  new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2);
		}

		/**
		 * setLastFocusedIndex(-1) before populate keeps the overlay from pointing at a focused
		 * item that no longer exists.
		 */
		public void clearItems() {
			locations.clear();
			setLastFocusedIndex(-1);
			populate();
		}

		public void updateItems() {
			locations.clear();

			// Without known coordinates the list stays empty, so no marker is drawn and the zoom
			// button does nothing.
			if(posLocation) {
				String title = postitle;
				String snippet = new StringBuilder().
					append(getString(R.string.lb_latitude)).append(" ").append(String.valueOf(posLat)).append("\n").
					append(getString(R.string.lb_longitude)).append(" ").append(String.valueOf(posLng)).
					toString();
				GeoPoint itemTest = new GeoPoint((int) (posLat * 1E6),
						(int) (posLng * 1E6));
				locations.add(new MapOverlayItems(itemTest, title, snippet, 0));
			}
			
			populate();
		}
		
	    /**
	     * After each draw, the marker's bounds are set so that its bottom centre sits on the
	     * item's point; later draws use those bounds.
	     */
	    @Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);
	
			// Anchor the marker at its bottom center
			boundCenterBottom(marker);
		}

		/**
		 * Returns null for an index out of range; populate only asks for indices below size().
		 */
		protected OverlayItem createItem(int position) {
			return ((position >= 0) && (position < locations.size())) ? locations.get(position) : null;
		}

		public int size() {
			return locations.size();
		}

		@Override
		public boolean onTrackballEvent(MotionEvent event, MapView mapView) {
			return super.onTrackballEvent(event, mapView);
		}

		/**
		 * The fling detector sees map touches first; a recognised fling flips panes and is
		 * consumed, and everything else goes to the default item handling.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event, MapView mapView) {
			if(flingDetector.onTouchEvent(event)) {
				return true;
			}

			return super.onTouchEvent(event, mapView);
		}

		/**
		 * Reports a tap as handled only when it hits an existing marker index.
		 */
		@Override
		protected boolean onTap(int position) {
			if((position >= 0) && (position < locations.size())) {
				MapOverlayItems item = locations.get(position);
			} else {
				return false;
			}
			return true;
		}
	}
}
