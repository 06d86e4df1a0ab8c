package com.quanolin.android.mobilesop.operations;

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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.quanolin.android.mobilesop.R;
import com.quanolin.android.mobilesop.db.DBMain;
import com.quanolin.android.mobilesop.preferences.SetupPreferencesActivity;
import com.quanolin.android.mobilesop.utils.AppLocale;
import com.quanolin.android.mobilesop.utils.BatteryInfo;
import com.quanolin.android.mobilesop.utils.DeviceID;
import com.quanolin.android.mobilesop.utils.DeviceLocationManager;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class LocationOperationActivity extends MapActivity implements View.OnClickListener {

	private static final String pmTAG = "LocationOperationActivity";

	private TextView centerTitleText = null;
	private TextView leftTitleText = null;
	private TextView rightTitleText = null;

	private DBMain mDataBase = null;

	/**
	 * sStart* flags are true from a task's onPreExecute to its onPostExecute. sVisible* flags are
	 * true from a start stage to its finish stage and decide whether the progress dialog is shown
	 * and removed. mDestroyed keeps the database open while a task still uses it.
	 */
	private boolean sStartInitDataFlag = false;
	private boolean sVisibleInitDataFlag = false;
	private boolean sStartSaveDataFlag = false;
	private boolean mDestroyed = false;
	private boolean sVisibleSaveDataFlag = false;

	/**
	 * Dialog ids passed to showDialog/removeDialog and resolved in onCreateDialog.
	 */
	private static final int DIALOG_DATALOADING_KEY = 0;
	private static final int DIALOG_DATASAVING_KEY = 1;

	private String posid = "";
	private String postitle = "";
	private String routeid = "";
	private int opercode = 0;
	private int opertype = 0;
	private String operid = "";
	private String opername = "";

	private String docid = "";
	private String docnote = "";
	private int docworkstate = 0;

	private boolean newoperation = true;

	/**
	 * Set only when the poses row has non-blank latitude and longitude; drives the single MapItems
	 * marker.
	 */
	private boolean posLocation = false;
	private double posLat = 0;
	private double posLng = 0;

	private MapView map = null;
	private MapController mapController = null;
	private FixedMyLocationOverlay whereAmI = null;
	private Runnable locListener = null;
	private Handler locListenerHandler = null;

	private MapItems mapItems = null;
	private MapOldLocation mapOldLocation = null;

	private PowerManager mPM = null;
	private PowerManager.WakeLock mWL = null;

	/**
	 * Coordinates saved earlier for the document being edited (latval/lngval), shown as the green
	 * marker.
	 */
	private boolean oldLocation = false;
	private double oldLat = 0;
	private double oldLng = 0;

	/**
	 * Taken when the activity is constructed and saved as startdate, while enddate is the save
	 * time.
	 */
	Date startDate = new Date();

	/**
	 * Filled by FixedMyLocationOverlay on each fix and saved as latval/lngval; they stay 0 until
	 * the first fix arrives.
	 */
	private double currLat = 0;
	private double currLng = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be requested before setContentView, or the custom title layout cannot be installed.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.location_operation);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.location_operation_title);

		centerTitleText = (TextView) findViewById(R.id.title_center);
		leftTitleText = (TextView) findViewById(R.id.title_left);
		rightTitleText = (TextView) findViewById(R.id.title_right);

		findViewById(R.id.btProceed).setOnClickListener(this);
		// Stays disabled until initData_FinishStage has loaded the data, and is never enabled for
		// an existing document with workstate 1.
		findViewById(R.id.btProceed).setEnabled(false);
		findViewById(R.id.btCancel).setOnClickListener(this);

		// Opened here and closed only through closeDBIfIdle.
		mDataBase = new DBMain(this);
		mDataBase.openDB();

		Intent data = getIntent();
		routeid = data.getStringExtra("routeid");
		posid = data.getStringExtra("posid");
		postitle = data.getStringExtra("postitle");
		// Missing extras default to opertype 1, opercode 0, docworkstate 0 and newoperation true.
		opertype = data.getIntExtra("opertype", 1);
		opercode = data.getIntExtra("opercode", 0);
		operid = data.getStringExtra("operid");
		opername = data.getStringExtra("opername");

		docid = data.getStringExtra("docid");
		docworkstate = data.getIntExtra("docworkstate", 0);
		docnote = data.getStringExtra("docnote");

		newoperation = data.getBooleanExtra("newoperation", true);

		centerTitleText.setText(opername);
		leftTitleText.setText("");
		rightTitleText.setText("");
		((TextView) findViewById(R.id.customer_title)).setText(postitle);

		mPM = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Created once here; resumeLocation acquires it and pauseLocation releases it, so the two
		// calls stay paired.
		mWL = mPM.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, pmTAG);

		// The fake-GPS check runs only when the preference is above 0; it is called with true here
		// and with false at confirm and save time.
		if(SetupPreferencesActivity.getBlockFakeGPS(this) > 0) {
			DeviceLocationManager.checkFakeGPS(this, true);
		}

		// Shows 0, 0 until the overlay reports a fix.
		setLocationInfo();

		// Must come before initData_StartStage and onResume, which refresh the overlays and start
		// the runnable that initMap creates.
		initMap();

		initData_StartStage();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onResume(){
		super.onResume();
		AppLocale.checkLocale(this);
		resumeLocation();
	}

	@Override
	public void onPause() {
		super.onPause();
		pauseLocation();
	}

	@Override
	protected void onDestroy() {
		// Set before closeDBIfIdle, so a task that is still running keeps the database open and
		// closes it from its own onPostExecute.
		mDestroyed = true;
		closeDBIfIdle();

		super.onDestroy();
	}

	private void closeDBIfIdle() {
		// Called from onDestroy and from both onPostExecute methods, so whichever of them finishes
		// last closes the database.
		if (mDestroyed && !sStartInitDataFlag && !sStartSaveDataFlag) mDataBase.closeDB();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btProceed:
				ConfirmDialog();
			break;
			case R.id.btCancel:
				// New documents, and documents whose workstate is not 1, ask before discarding; a
				// document with workstate 1 closes straight away.
				if(newoperation || docworkstate != 1) showCancelDialog();
				else cancelData();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		// Only the first press of Back (repeat count 0) is handled, and it is consumed; every
		// other key goes to the superclass.
		if(keyCode  == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if(newoperation || docworkstate != 1) showCancelDialog();
	        else cancelData();
        } else {
        	result = super.onKeyDown(keyCode, event);
        }

		return result;
	}

	/**
	 * Not cancelable: "Yes" discards the work and closes the screen through cancelData, while "No"
	 * only dismisses the dialog.
	 */
	private void showCancelDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.lb_cancel_data_title);
		builder.setMessage(R.string.lb_cancel_data_message);
		builder.setCancelable(false);

		builder.setPositiveButton(getString(R.string.lb_yes), new SaveOnClickListener());
		builder.setNegativeButton(getString(R.string.lb_no), new CancelOnClickListener());

		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Prefills the note field with the current docnote; Save reads the edited text back before the
	 * save task starts.
	 */
	private void ConfirmDialog() {
		if(SetupPreferencesActivity.getBlockFakeGPS(this) > 0) {
			DeviceLocationManager.checkFakeGPS(this, false);
		}

		final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.operation_confirm, null);
		((EditText)layout.findViewById(R.id.doc_note)).setText(docnote);

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setCancelable(true);

		builder.setPositiveButton(getString(R.string.lb_save), new ConfirmOkOnClickListener(this));
		builder.setNegativeButton(getString(R.string.lb_cust_cancel), new ConfirmCancelOnClickListener(this));

		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Fills the info label with the two current coordinates as Double arguments to the format
	 * string.
	 */
	private void setLocationInfo() {
		((TextView)findViewById(R.id.location_info)).setText(String.format(getString(R.string.lb_operation_location_info),
				Double.valueOf(currLat),
				Double.valueOf(currLng)));
	}

	private void cancelData(){
		setResult(RESULT_CANCELED, null);
		finish();
	}

	/**
	 * Doubles single quotes so the value can sit inside a '...' SQL literal, e.g. O'Neil becomes
	 * O''Neil; null is returned as null.
	 */
	private static String sqlText(String value) {
		return value != null ? value.replace("'", "''") : value;
	}

	/**
	 * The visible flag is set before execute so onPreExecute shows the loading dialog; the guard
	 * prevents a second task while one runs.
	 */
	private void initData_StartStage() {
		sVisibleInitDataFlag = true;
		if (!sStartInitDataFlag) {
			new InitData().execute();
		}
	}
	/**
	 * Runs on the background thread and reads only the first matching row. Coordinates are read as
	 * text first, so a null or whitespace-only column counts as "no location" and getDouble is
	 * never reached for it.
	 */
	private void initData_AsyncStage() {
		Cursor cursorPos = mDataBase.querySQL("SELECT * FROM poses WHERE posid = '" + sqlText(posid) + "'");
		if(cursorPos.moveToFirst()) {
			if(cursorPos.getString(cursorPos.getColumnIndex("latitude")) != null && cursorPos.getString(cursorPos.getColumnIndex("latitude")).trim().length() > 0 &&
					cursorPos.getString(cursorPos.getColumnIndex("longitude")) != null && cursorPos.getString(cursorPos.getColumnIndex("longitude")).trim().length() > 0) {
				posLocation = true;
				posLat = cursorPos.getDouble(cursorPos.getColumnIndex("latitude"));
				posLng = cursorPos.getDouble(cursorPos.getColumnIndex("longitude"));
			}
		}
		cursorPos.close();

		// Earlier coordinates are looked up only when an existing document with a non-empty docid
		// is being edited.
		if(!newoperation && (docid != null && docid.length() > 0)) {
			Cursor cursorOper = mDataBase.querySQL("SELECT * FROM operations_location_head WHERE docid = '" + sqlText(docid) + "'");
			if(cursorOper.moveToFirst()) {
				if(cursorOper.getString(cursorOper.getColumnIndex("latval")) != null && cursorOper.getString(cursorOper.getColumnIndex("latval")).trim().length() > 0 &&
						cursorOper.getString(cursorOper.getColumnIndex("lngval")) != null && cursorOper.getString(cursorOper.getColumnIndex("lngval")).trim().length() > 0) {
					oldLocation = true;
					oldLat = cursorOper.getDouble(cursorOper.getColumnIndex("latval"));
					oldLng = cursorOper.getDouble(cursorOper.getColumnIndex("lngval"));
				}
			}
			cursorOper.close();
		}
	}
	/**
	 * Runs on the UI thread after loading: both overlays are rebuilt from the values just read,
	 * and Proceed is enabled on the same rule as the cancel prompt.
	 */
	private void initData_FinishStage() {
		sVisibleInitDataFlag = false;

		if(map != null) map.removeAllViews();
		if(mapItems != null) {
			mapItems.clearItems();
			mapItems.updateItems();
		}
		if(mapOldLocation != null) {
			mapOldLocation.clearItems();
			mapOldLocation.updateItems();
		}

		if(newoperation || docworkstate != 1) findViewById(R.id.btProceed).setEnabled(true);
	}

	/**
	 * Same pattern as initData_StartStage: the visible flag is set first and no second save starts
	 * while one is running.
	 */
	private void saveData_StartStage() {
		sVisibleSaveDataFlag = true;
		if (!sStartSaveDataFlag) {
			new SaveData().execute();
		}
	}
	/**
	 * Runs on the background thread; any exception thrown here is turned into an alert by SaveData
	 * and marks the save as failed.
	 */
	private void saveData_AsyncStage() {
		if(SetupPreferencesActivity.getBlockFakeGPS(this) > 0) {
			DeviceLocationManager.checkFakeGPS(this, false);
		}

		// Runs before the INSERT, which reads DBMain.sAgentId for merchid.
		mDataBase.correctAgentInfo();

		// CREATE REL TABLES
		mDataBase.execSQL("CREATE TABLE IF NOT EXISTS operations_location_head " +
				"(docid TEXT," +
				"central_docid TEXT," +
				"workstate SMALLINT NOT NULL," +
				"oper_id TEXT," +
				"oper_code INTEGER," +
				"oper_type INTEGER," +
				"posid TEXT," +
				"docdate DATE DEFAULT (CURRENT_DATE)," +
				"doctime TIME DEFAULT (CURRENT_TIME)," +
				"latitude FLOAT," +
				"longitude FLOAT," +
				"battery_level INTEGER," +
				"hwid TEXT," +
				"merchid TEXT," +
				"routeid TEXT," +
				"startdate TEXT," +
				"enddate TEXT," +
				"latval FLOAT," +
				"lngval FLOAT," +
				"notes TEXT);");

		// A new operation, or one with no docid, gets a fresh UUID. Otherwise the new row is
		// written under the same docid and the old row is deleted after it, so an edit replaces
		// the document rather than adding a second row.
		boolean replaceOld = false;
		if(newoperation || docid == null || docid.length() == 0) docid = UUID.randomUUID().toString();
		else
			replaceOld = true;

		// hwid, the two timestamps and the fix are gathered just before the INSERT is built;
		// docdate and doctime are written explicitly, so the column defaults are not used.
		String hwid = new DeviceID(this).getDeviceID();

		SimpleDateFormat sdf_d = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdf_t = new SimpleDateFormat("HH:mm:ss");
		SimpleDateFormat sdf_dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date currDate = new Date();
		// If no location is available, 0 is written for latitude and longitude; these come from
		// DeviceLocationManager, whereas latval/lngval come from the overlay's fixes.
		Location location = DeviceLocationManager.getCurrentLocation();

		// The value list must follow the column list in the same order. Numbers are appended
		// unquoted, text is quoted through sqlText, and workstate is always written as 0.
		StringBuilder query = new StringBuilder().append("INSERT INTO ")
			.append("operations_location_head")
			.append(" (")
			.append("docid,docdate,doctime,latitude,longitude,battery_level,workstate,oper_id,oper_code,oper_type,posid,hwid,merchid,routeid,startdate,enddate,latval,lngval,notes")
			.append(")")
			.append(" VALUES (")
			.append("'").append(sqlText(docid)).append("'")
			.append(",")
			.append("'").append(sdf_d.format(currDate)).append("'")
			.append(",")
			.append("'").append(sdf_t.format(currDate)).append("'")
			.append(",")
			.append("").append(location!= null? location.getLatitude() : 0).append("")
			.append(",")
			.append("").append(location!= null? location.getLongitude() : 0).append("")
			.append(",")
			.append("").append(BatteryInfo.getBatteryLevel(this)).append("")
			.append(",")
			.append("0")
			.append(",")
			.append("'").append(sqlText(operid)).append("'")
			.append(",")
			.append("").append(opercode).append("")
			.append(",")
			.append("").append(opertype).append("")
			.append(",")
			.append("'").append(sqlText(posid)).append("'")
			.append(",")
			.append("'").append(sqlText(hwid)).append("'")
			.append(",")
			.append("'").append(sqlText(DBMain.sAgentId)).append("'")
			.append(",")
			.append("'").append(sqlText(routeid)).append("'")
			.append(",")
			.append("'").append(sdf_dt.format(startDate)).append("'")
			.append(",")
			.append("'").append(sdf_dt.format(currDate)).append("'")
			.append(",")
			.append("").append(currLat).append("")
			.append(",")
			.append("").append(currLng).append("")
			.append(",")
			// user-entered note: quotes are doubled for the SQL literal
			.append("'").append(docnote != null ? docnote.replace("'", "''") : docnote).append("'")
			.append(")");
		mDataBase.execSQL(query.toString());
		// Must follow the INSERT. It keeps only the highest rowid for the docid, e.g. an old row 5
		// and a new row 9 leave only row 9.
		if(replaceOld)
			mDataBase.execSQL("DELETE FROM operations_location_head WHERE docid = '" + sqlText(docid) + "' AND rowid < (SELECT MAX(rowid) FROM operations_location_head WHERE docid = '" + sqlText(docid) + "')");
		
		// When a route id was passed, the point is flagged as processed in dayroute_poses.
		if(routeid.length() > 0) {
			String route = sqlText(routeid);
			String pos = sqlText(posid);
			mDataBase.execSQL("UPDATE dayroute_poses SET processed = 1 WHERE routeid = '" + route + "'  AND posid = '" + pos + "' ");
		}
	}
	/**
	 * Reached only after a successful save; the caller receives RESULT_OK.
	 */
	private void saveData_FinishStage() {
		sVisibleSaveDataFlag = false;
		setResult(RESULT_OK, null);
		finish();
	}

	/**
	 * Both progress dialogs are indeterminate and cannot be cancelled. An unknown id yields null,
	 * and removeDialog makes them be rebuilt on the next show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final ProgressDialog dialog;

		switch (id) {
		case DIALOG_DATALOADING_KEY:
			dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.msg_dataLoading));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			break;
		case DIALOG_DATASAVING_KEY:
			dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.msg_dataSaving));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			break;
		default:
			dialog = null;
		}

		return dialog;
	}

	/**
	 * Shows an alert only when an error text exists and the activity is not destroyed; it is
	 * called from onProgressUpdate on the UI thread.
	 */
	private void log(String msg, String error) {
		if (error != null && !mDestroyed) {
			new AlertDialog.Builder(this)
					.setMessage(msg + ":\n" + error)
					.setTitle(android.R.string.dialog_alert_title)
					.setPositiveButton(android.R.string.ok, null)
					.setCancelable(true)
					.show();
		}
	}

	/**
	 * "No" in the cancel prompt only closes the dialog and leaves the screen open.
	 */
	private final class CancelOnClickListener implements DialogInterface.OnClickListener {
		public CancelOnClickListener() {
		}

		public void onClick(DialogInterface dialog, int which) {
		}
	}
	/**
	 * Reads the note from the dialog's own view, then starts the save task.
	 */
	private final class ConfirmOkOnClickListener implements DialogInterface.OnClickListener {
		private Context context;

		public ConfirmOkOnClickListener(Context context) {
			this.context = context;
		}

		public void onClick(DialogInterface dialog, int which) {
			docnote = (((EditText)((Dialog) dialog).findViewById(R.id.doc_note))).getText().toString();

			saveData_StartStage();
		}
	}
	private final class ConfirmCancelOnClickListener implements DialogInterface.OnClickListener {
		private Context context;

		public ConfirmCancelOnClickListener(Context context) {
			this.context = context;
		}

		public void onClick(DialogInterface dialog, int which) {
		}
	}
	/**
	 * "Yes" in the cancel prompt discards the work and closes with RESULT_CANCELED.
	 */
	private final class SaveOnClickListener implements DialogInterface.OnClickListener {
		public SaveOnClickListener() {
		}

		public void onClick(DialogInterface dialog, int which) {
			cancelData();
		}
	}

	/**
	 * Exceptions are reported through publishProgress; onPostExecute still runs, so the finish
	 * stage proceeds with whatever was loaded.
	 */
	private class InitData extends AsyncTask<String, String, Void> {
		protected Void doInBackground(String... params) {
			try {
				initData_AsyncStage();
			} catch (Exception ex) {
				publishProgress(getString(R.string.err_InitOperationDataUnknownException), ex.toString());
			}
			return null;
		}

		protected void onProgressUpdate(String... values) {
			log(values[0], values[1]);
		}

		protected void onPreExecute() {
			super.onPreExecute();
			sStartInitDataFlag = true;
			if (sVisibleInitDataFlag) showDialog(DIALOG_DATALOADING_KEY);
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			sStartInitDataFlag = false;
			// After destroy no UI work is done; the database closes only if the save task is idle
			// as well.
			if (mDestroyed) { closeDBIfIdle(); return; }
			if (sVisibleInitDataFlag) removeDialog(DIALOG_DATALOADING_KEY);
			initData_FinishStage();
		}
	}
	private class SaveData extends AsyncTask<String, String, Void> {
		private boolean saveFailed = false;

		/**
		 * Any exception is turned into an alert, and onPostExecute still runs afterwards. The
		 * screen closes with RESULT_OK only when the save succeeded.
		 */
		protected Void doInBackground(String... params) {
			try {
				saveData_AsyncStage();
			} catch (Exception ex) {
				saveFailed = true;
				publishProgress(getString(R.string.err_SaveOperationDataUnknownException), ex.toString());
			}
			return null;
		}

		protected void onProgressUpdate(String... values) {
			log(values[0], values[1]);
		}

		protected void onPreExecute() {
			super.onPreExecute();
			sStartSaveDataFlag = true;
			if (sVisibleSaveDataFlag) showDialog(DIALOG_DATASAVING_KEY);
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			sStartSaveDataFlag = false;
			if (mDestroyed) { closeDBIfIdle(); return; }
			if (sVisibleSaveDataFlag) removeDialog(DIALOG_DATASAVING_KEY);
			// On failure the screen stays open and the user can press Save again; on success the
			// screen finishes.
			if (saveFailed) sVisibleSaveDataFlag = false;
			else saveData_FinishStage();
		}
	}

	/**
	 * Overlays are drawn in the order they are added, so the old-location marker paints over the
	 * point marker and the position overlay. The runnable recenters the map and posts itself again
	 * every 10,000 ms, but only resumeLocation first schedules it.
	 */
	public void initMap() {
		map = (MapView) findViewById(R.id.map);

		map.setBuiltInZoomControls(true);
		map.setSatellite(false);

		mapController = map.getController();
		mapController.setZoom(15);

		whereAmI = new FixedMyLocationOverlay(this, map);
		map.getOverlays().add(whereAmI);

		Drawable marker = getResources().getDrawable(R.drawable.mapmarker);
		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
		mapItems = new MapItems(this, marker);
		map.getOverlays().add(mapItems);

		Drawable markerOldPos = getResources().getDrawable(R.drawable.mapmarker_green);
		markerOldPos .setBounds(0, 0, markerOldPos .getIntrinsicWidth(), markerOldPos .getIntrinsicHeight());
		mapOldLocation = new MapOldLocation(this, markerOldPos );
		map.getOverlays().add(mapOldLocation);

		map.postInvalidate();

		showLocation(DeviceLocationManager.getCurrentLocation());

		if (locListenerHandler == null)
			locListenerHandler = new Handler();
		if (locListener == null) {
			locListener = new Runnable() {
				public void run() {
					showLocation(DeviceLocationManager.getCurrentLocation());
					if (locListenerHandler != null)
						locListenerHandler.postDelayed(locListener, 10000);
				}
			};
		}
	}

	/**
	 * Rebuilds the markers, schedules the first poll 10 seconds out, turns on location tracking
	 * and centers on the first fix. The wake lock is taken last and released first in
	 * pauseLocation.
	 */
	private void resumeLocation() {
		if(map != null) map.removeAllViews();
		if(mapItems != null) {
			mapItems.clearItems();
			mapItems.updateItems();
		}
		if(mapOldLocation != null) {
			mapOldLocation.clearItems();
			mapOldLocation.updateItems();
		}
		if (locListenerHandler != null && locListener != null)
			locListenerHandler.postDelayed(locListener, 10000);
		if (whereAmI != null) {
			whereAmI.enableMyLocation();
			whereAmI.runOnFirstFix(new Runnable() {
				public void run() {
					mapController.animateTo(whereAmI.getMyLocation());
				}
			});
		}
		if (mWL != null)
			mWL.acquire();
	}

	/**
	 * removeCallbacks is needed because each run of the runnable posts itself again, so without it
	 * the polling would continue while paused.
	 */
	private void pauseLocation() {
		if (mWL != null)
			mWL.release();
		if (whereAmI != null)
			whereAmI.disableMyLocation();
		if (locListenerHandler != null && locListener != null)
			locListenerHandler.removeCallbacks(locListener);
	}

	/**
	 * GeoPoint takes microdegrees, e.g. 55.751244 × 1E6 becomes 55751244; a null location leaves
	 * the map where it is.
	 */
	private void showLocation(Location location) {
		if (location != null) {
			GeoPoint myLocation = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
			mapController.animateTo(myLocation);
		}
	}

	@Override
	protected boolean isLocationDisplayed() {
		return whereAmI.isMyLocationEnabled();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Every fix updates currLat/currLng and the info label; these are the values the save writes
	 * as latval/lngval.
	 */
	private class FixedMyLocationOverlay extends MyLocationOverlay {
		public FixedMyLocationOverlay(Context context, MapView mapView) {
			super(context, mapView);
		}

		@Override
		public void onLocationChanged(Location location) {
			super.onLocationChanged(location);

			currLat = location.getLatitude();
			currLng = location.getLongitude();

			setLocationInfo();
		}
	}

	/**
	 * Holds at most one item, the point's stored position. populate must follow every change to
	 * the list so the overlay re-reads size() and createItem().
	 */
	private class MapItems extends ItemizedOverlay {
		private List<MapOverlayItems> locations = new ArrayList<MapOverlayItems>();
		private Context context = null;
		private Drawable marker = null;

		public MapItems(Context context, Drawable marker) {
			super(marker);
			this.marker = marker;
			this.context = context;
			populate();
		}

		public void clearItems() {
			locations.clear();
			// Resetting the focus index to -1 before populate keeps a removed item from staying
			// focused.
			setLastFocusedIndex(-1);
			populate();
		}

		public void updateItems() {
			locations.clear();

			if(posLocation) {
				String title = postitle;
				String snippet = getString(R.string.lb_latitude) + " " + String.valueOf(posLat) + "\n" + 
					getString(R.string.lb_longitude) + " " + String.valueOf(posLng);

				GeoPoint itemTest = new GeoPoint((int)(posLat * 1E6),(int)(posLng * 1E6));
				locations.add(new MapOverlayItems(itemTest, title, snippet, 0));
			}

			populate();
		}

		@Override
		public void draw(Canvas canvas, MapView mapView,
				boolean shadow) {
			super.draw(canvas, mapView, shadow);
			// Anchors the marker's bottom centre on the point for the draws that follow.
			boundCenterBottom(marker);
		}

		@Override
		protected OverlayItem createItem(int i) {
			// Out-of-range indexes return null instead of throwing.
			return ((i>=0 && i<locations.size())? locations.get(i) : null);
		}

		@Override
		public int size() {
			return (locations.size());
		}

		@Override
		public boolean onTrackballEvent(MotionEvent event, MapView mapView) {
			return (super.onTrackballEvent(event, mapView));
		}

		/**
		 * Returns true for a valid index, so the tap is consumed by this overlay.
		 */
		@Override
		protected boolean onTap(int i) {
			boolean res = false;
			if(i>=0 && i<locations.size()) {
				res = true;
				MapOverlayItems item = locations.get(i);
			}
			return (res);
		}
	}

	/**
	 * Same structure as MapItems, but shows the document's earlier saved coordinates with the
	 * green marker when oldLocation is set.
	 */
	private class MapOldLocation extends ItemizedOverlay {
		private List<MapOverlayItems> locations = new ArrayList<MapOverlayItems>();
		private Context context = null;
		private Drawable marker = null;

		public MapOldLocation(Context context, Drawable marker) {
			super(marker);
			this.marker = marker;
			this.context = context;
			populate();
		}

		public void clearItems() {
			locations.clear();
			setLastFocusedIndex(-1);
			populate();
		}

		public void updateItems() {
			locations.clear();

			if(oldLocation) {
				String title = postitle;
				String snippet = getString(R.string.lb_latitude) + " " + String.valueOf(oldLat) + "\n" + 
					getString(R.string.lb_longitude) + " " + String.valueOf(oldLng);

				GeoPoint itemTest = new GeoPoint((int)(oldLat * 1E6),(int)(oldLng * 1E6));
				locations.add(new MapOverlayItems(itemTest, title, snippet, 0));
			}

			populate();
		}

		@Override
		public void draw(Canvas canvas, MapView mapView,
				boolean shadow) {
			super.draw(canvas, mapView, shadow);
			boundCenterBottom(marker);
		}

		@Override
		protected OverlayItem createItem(int i) {
			return ((i>=0 && i<locations.size())? locations.get(i) : null);
		}

		@Override
		public int size() {
			return (locations.size());
		}

		@Override
		public boolean onTrackballEvent(MotionEvent event, MapView mapView) {
			return (super.onTrackballEvent(event, mapView));
		}

		@Override
		protected boolean onTap(int i) {
			boolean res = false;
			if(i>=0 && i<locations.size()) {
				res = true;
				MapOverlayItems item = locations.get(i);
			}
			return (res);
		}
	}

	/**
	 * OverlayItem that carries a position index; both overlays pass 0.
	 */
	private class MapOverlayItems extends OverlayItem {

		private int position = -1;

		public MapOverlayItems(GeoPoint point, String title, String snippet, int position) {
			super(point, title, snippet);
			this.position = position;
		}

		public int getPosition() {
			return position;
		}
	}
}
