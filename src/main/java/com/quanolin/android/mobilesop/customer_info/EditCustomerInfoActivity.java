/*
 * Loads a point's attributes, grouped by category, from the local database and shows them as a
 * collapsible list. Each attribute is edited in TaskActivity, and changed attributes are written
 * back to the database. Loading runs in InitCustomerInfoData and fills fullposattrs, which holds
 * every entry; posattrs holds only the visible entries and is what the adapter reads.
 * changedposattrs collects edited entries, enables Save, and is the only input of the save stage.
 * SaveCustomerInfoData updates the poses row, writes a document header and item rows, then
 * finishes the activity. The database opened in onCreate is closed once the activity is destroyed
 * and no background task is still running.
 */
package com.quanolin.android.mobilesop.customer_info;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolin.android.mobilesop.R;
import com.quanolin.android.mobilesop.db.DBMain;
import com.quanolin.android.mobilesop.preferences.SetupPreferencesActivity;
import com.quanolin.android.mobilesop.task.TaskActivity;
import com.quanolin.android.mobilesop.task.TaskObject;
import com.quanolin.android.mobilesop.utils.AppLocale;
import com.quanolin.android.mobilesop.utils.BatteryInfo;
import com.quanolin.android.mobilesop.utils.DeviceID;
import com.quanolin.android.mobilesop.utils.DeviceLocationManager;
import com.quanolin.android.mobilesop.utils.DisplayErrorHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Serves as the click listener for the Save and Cancel buttons. List rows, dialogs and the two
 * background tasks use inner classes that share this activity's fields.
 */
public class EditCustomerInfoActivity extends Activity implements View.OnClickListener {
	// Constant
	private static final int DIALOG_DATALOADING_KEY = 0;
	private static final int DIALOG_DATASAVING_KEY = 1;

	/**
	 * Request code for TaskActivity; onActivityResult acts only on results carrying this code.
	 */
	private static final int MSG_TASK = 1;
	// Controls
	private TextView centerTitleText = null;
	private TextView leftTitleText = null;
	private TextView rightTitleText = null;
	private ListView custAttrsListView = null;
	// Data base object
	private DBMain mDataBase = null;
	// Procedure async flags
	private boolean sStartInitCustomerInfoDataFlag = false;
	private boolean sVisibleInitCustomerInfoDataFlag = false;
	private boolean sStartSaveCustomerInfoDataFlag = false;
	private boolean sVisibleSaveCustomerInfoDataFlag = false;
	/**
	 * Set in onDestroy so that a task finishing later closes the database and skips all view work.
	 */
	private boolean mDestroyed = false;

	// Data
	private boolean newpos = false;
	private String posid = "";
	private String postitle = "";
	private String routeid = "";
	private String docid = "";
	private String docnote = "";
	/**
	 * Combined with newoperation: an existing document (newoperation false) with workstate 1 gets
	 * usedefault "a" on every attribute, Save is not enabled after loading, and Cancel or Back
	 * closes without a prompt.
	 */
	private int docworkstate = 0;

	/**
	 * False means docid names a stored document: its items are preloaded as changes, and its rows
	 * are deleted and written again under the same docid on save.
	 */
	private boolean newoperation = true;
	/**
	 * All three lists hold the same TaskObject instances. processAttrs swaps an edited object into
	 * each list by id, so all three stay consistent.
	 */
	private List<TaskObject> fullposattrs = new ArrayList<TaskObject>();
	private List<TaskObject> posattrs = new ArrayList<TaskObject>();
	private List<TaskObject> changedposattrs = new ArrayList<TaskObject>();

	// //////////////////////////////////////////////////////////////////////
	// public overrides
	// //////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A custom title must be requested before setContentView, and the title layout can only be
		// set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.customer_info);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customer_info_title);
		centerTitleText = (TextView) findViewById(R.id.title_center);
		leftTitleText = (TextView) findViewById(R.id.title_left);
		rightTitleText = (TextView) findViewById(R.id.title_right);
		centerTitleText.setText(getString(R.string.titleCustomerEdit));
		leftTitleText.setText("");
		rightTitleText.setText("");

		findViewById(R.id.btSave).setOnClickListener(this);
		// Save stays disabled until changedposattrs gets an entry, either preloaded from a
		// document or added by processAttrs.
		findViewById(R.id.btSave).setEnabled(false);
		findViewById(R.id.btCancel).setOnClickListener(this);

		custAttrsListView = (ListView) findViewById(R.id.cust_attrs_list);
		custAttrsListView.setOnItemClickListener(new CustomerInfoListOnItemClickListener(this));

		// Opened here and used by both background tasks; closeDBIfIdle is the only place it is
		// closed.
		mDataBase = new DBMain(EditCustomerInfoActivity.this);
		mDataBase.openDB();

		// The extras fill the data fields before the load task starts, because
		// initCustomerInfoData_AsyncStage reads posid, docid and newoperation.
		Intent data = getIntent();
		newpos = data.getBooleanExtra("newpos", false);
		routeid = data.getStringExtra("routeid");
		posid = data.getStringExtra("posid");
		postitle = data.getStringExtra("postitle");
		docid = data.getStringExtra("docid");
		docworkstate = data.getIntExtra("docworkstate", 0);
		docnote = data.getStringExtra("docnote");
		newoperation = data.getBooleanExtra("newoperation", true);
		((TextView) findViewById(R.id.customer_title)).setText(postitle);

		initCustomerInfoData_StartStage();

		// The check runs only when the fake-GPS preference is above zero. The second argument is
		// true here but false at save time.
		if (SetupPreferencesActivity.getBlockFakeGPS(EditCustomerInfoActivity.this) > 0)
			DeviceLocationManager.checkFakeGPS(EditCustomerInfoActivity.this, true);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		AppLocale.checkLocale(EditCustomerInfoActivity.this);
	}

	@Override
	protected void onDestroy() {
		// The database opened in onCreate is closed here, or, while a task still runs, when it ends.
		mDestroyed = true;
		// Example: if the save task is still running, nothing is closed here; its onPostExecute
		// clears the flag and calls closeDBIfIdle again, which then closes the database.
		closeDBIfIdle();
		super.onDestroy();
	}

	private void closeDBIfIdle() {
		// Closes only when the activity is gone and neither task is running, so whichever of
		// onDestroy and the last onPostExecute comes last does the close.
		if (mDestroyed && !sStartInitCustomerInfoDataFlag && !sStartSaveCustomerInfoDataFlag) mDataBase.closeDB();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btSave: {
			if (SetupPreferencesActivity.getBlockFakeGPS(EditCustomerInfoActivity.this) > 0)
				DeviceLocationManager.checkFakeGPS(EditCustomerInfoActivity.this, false);
			// Pressing Save with no changed attributes does nothing, so no empty document is
			// written.
			if (changedposattrs.size() > 0)
				saveCustomerInfoData_StartStage();
		}
			break;
		case R.id.btCancel: {
			// A prompt is shown only if there are unsaved changes and the document is not an
			// existing one with workstate 1. In every other case the activity closes at once with
			// RESULT_CANCELED.
			if (newoperation || docworkstate != 1) {
				if (changedposattrs.size() > 0)
					showCancelDialog();
				else
					cancelCustomerInfoData();
			} else
				cancelCustomerInfoData();
		}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Only the first Back event of a press is handled, with the same rules as the Cancel
		// button. Returning true consumes it, so the default finish never runs; all other keys go
		// to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (newoperation || docworkstate != 1) {
				if (changedposattrs.size() > 0)
					showCancelDialog();
				else
					cancelCustomerInfoData();
			} else
				cancelCustomerInfoData();
		} else
			flag = super.onKeyDown(keyCode, event);
		return flag;
	}

	// //////////////////////////////////////////////////////////////////////
	// Private members
	// //////////////////////////////////////////////////////////////////////
	private void showCancelDialog() {
		// The dialog cannot be dismissed by Back or by touching outside, so the user has to pick
		// an answer. Yes discards the changes and closes; No only closes the dialog.
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(R.string.lb_cancel_data_title);
		adb.setMessage(R.string.lb_cancel_data_message);
		adb.setCancelable(false);
		adb.setPositiveButton(getString(R.string.lb_yes), new SaveOnClickListener());
		adb.setNegativeButton(getString(R.string.lb_no), new CancelOnClickListener());
		AlertDialog al = adb.create();
		al.show();
	}

	private void initCustomerInfoData_StartStage() {
		// Only fullposattrs is cleared here. posattrs is rebuilt at the end of the async stage,
		// and changedposattrs keeps its entries.
		fullposattrs.clear();
		sVisibleInitCustomerInfoDataFlag = true;
		// If a load is already running, only the visible flag is set and the running task's
		// results are used.
		if (!sStartInitCustomerInfoDataFlag)
			new InitCustomerInfoData().execute();
	}

	/**
	 * Runs on the background thread. Each category adds one group entry (object type 0, empty
	 * parent) followed by its attributes (object type 1, parent = category id). Values come from
	 * the point's poses row when it holds one, and from defaults otherwise.
	 */
	private void initCustomerInfoData_AsyncStage() {
		boolean existPosAttrs = false;

		Cursor cursorPos = null;
		Cursor cursorCategory = null;
		Cursor cursorAttrs = null;
		try {
		// With an empty posid no poses row is read and every attribute takes its default value.
		if (posid.length() > 0) {
			// sqlEscape doubles single quotes so the ids stay inside their SQL literals.
			cursorPos = mDataBase.querySQL("SELECT * FROM poses WHERE posid = '" + sqlEscape(posid) + "'");
			if (cursorPos.moveToFirst())
				existPosAttrs = true;
		}

		// Categories are ordered by code, and each category's attributes are ordered by code too,
		// so the list order follows the codes.
		cursorCategory = mDataBase.querySQL("SELECT categoryid, name, code FROM posattrs_category ORDER BY code");

		if (cursorCategory.moveToFirst()) {
			do {
				String categoryId = cursorCategory.getString(cursorCategory.getColumnIndex("categoryid"));
				// 0 - группа
				fullposattrs.add(new TaskObject(0, "", categoryId, cursorCategory.getString(cursorCategory
						.getColumnIndex("code")), cursorCategory.getString(cursorCategory.getColumnIndex("name")), "", ""));

				// cursorAttrs is kept in a field-level local so that the finally block can close
				// it if this loop throws.
				cursorAttrs = mDataBase.querySQL("SELECT * FROM posattrs_base WHERE categoryid = '" + sqlEscape(categoryId)
						+ "' ORDER BY code");
				if (cursorAttrs.moveToFirst()) {
					do {
						Cursor cursorAttrDocVal = null;
						String attrId = cursorAttrs.getString(cursorAttrs.getColumnIndex("attrid"));
						String attrCode = cursorAttrs.getString(cursorAttrs.getColumnIndex("code"));

						// Stays null unless an existing document is being edited. Its row count
						// decides whether the attribute counts as already changed.
						if (!newoperation && docid.length() > 0)
							cursorAttrDocVal = mDataBase.querySQL("SELECT * FROM posattr_doc_items WHERE attrid = '"
									+ sqlEscape(attrId) + "' AND docid = '" + sqlEscape(docid) + "'");

						TaskObject tmpTask;

						// Attribute values are read from columns named after the attribute code.
						// For example, code 12 reads attr_12 and its siblings attr_12_qty,
						// attr_12_state, attr_12_date, attr_12_time, attr_12_note, attr_12_numval,
						// attr_12_strval and attr_12_prmcode. A null attr_12 means no stored
						// value.
						if (existPosAttrs && cursorPos != null
								&& cursorPos.getString(cursorPos.getColumnIndex("attr_" + attrCode)) != null) {
							tmpTask = new TaskObject(1, categoryId, cursorAttrs.getString(cursorAttrs
									.getColumnIndex("attrid")), attrCode, cursorAttrs.getString(cursorAttrs
									.getColumnIndex("desc")), cursorPos.getString(cursorPos.getColumnIndex("attr_"
									+ attrCode)), cursorAttrs.getString(cursorAttrs.getColumnIndex("type")));
							tmpTask.setDescVal(cursorAttrs.getString(cursorAttrs.getColumnIndex("descval")));
							tmpTask.setDParamSet(cursorAttrs.getInt(cursorAttrs.getColumnIndex("dparamset")));
							tmpTask.setUseDefault(cursorAttrs.getString(cursorAttrs.getColumnIndex("usedefault")));

							tmpTask.setQty(cursorPos.getDouble(cursorPos.getColumnIndex("attr_" + attrCode + "_qty")));
							tmpTask.setState(cursorPos.getInt(cursorPos.getColumnIndex("attr_" + attrCode + "_state")));
							tmpTask.setDate(cursorPos.getString(cursorPos.getColumnIndex("attr_" + attrCode + "_date")));
							tmpTask.setTime(cursorPos.getString(cursorPos.getColumnIndex("attr_" + attrCode + "_time")));
							tmpTask.setNote(cursorPos.getString(cursorPos.getColumnIndex("attr_" + attrCode + "_note")));
							tmpTask.setNumVal(cursorPos.getDouble(cursorPos
									.getColumnIndex("attr_" + attrCode + "_numval")));
							tmpTask.setStrVal(cursorPos.getString(cursorPos
									.getColumnIndex("attr_" + attrCode + "_strval")));
							tmpTask.setPrmCode(cursorPos.getString(cursorPos.getColumnIndex("attr_" + attrCode
									+ "_prmcode")));
						} else {
							// No stored value: the value starts empty and is then derived by
							// formValue from the defaults set below.
							tmpTask = new TaskObject(1, categoryId, cursorAttrs.getString(cursorAttrs
									.getColumnIndex("attrid")), attrCode, cursorAttrs.getString(cursorAttrs
									.getColumnIndex("desc")), "", cursorAttrs.getString(cursorAttrs.getColumnIndex("type")));
							tmpTask.setDescVal(cursorAttrs.getString(cursorAttrs.getColumnIndex("descval")));
							tmpTask.setDParamSet(cursorAttrs.getInt(cursorAttrs.getColumnIndex("dparamset")));
							tmpTask.setUseDefault(cursorAttrs.getString(cursorAttrs.getColumnIndex("usedefault")));
							// A non-zero dparamset builds a parameter code of the dparamset, a
							// dash and eight zeros; for example, dparamset 3 gives "3-00000000".
							// That code is looked up in dictionary_value, and a match supplies
							// strval.
							if (tmpTask.getDParamSet() != 0) {
								String sMask = "00000000";
								tmpTask.setPrmCode(String.valueOf(tmpTask.getDParamSet()) + "-" + sMask);
								Cursor cursorDict = mDataBase
										.querySQL("SELECT * FROM dictionary_value WHERE code = '" + sqlEscape(tmpTask.getPrmCode())
												+ "'");
								if (cursorDict.moveToFirst())
									tmpTask.setStrVal(cursorDict.getString(cursorDict.getColumnIndex("name")));

								cursorDict.close();
							}
							// Computed after desc, type, default and prmcode are set, because
							// formValue builds the value from the object's own fields.
							tmpTask.setValue(tmpTask.formValue(EditCustomerInfoActivity.this));
						}

						if (!newoperation && docworkstate == 1)
							tmpTask.setUseDefault("a");

						// Attributes with item rows in the edited document are preloaded as
						// changes. They are shown highlighted and written again on save even if
						// untouched.
						if (!newoperation && docid.length() > 0 && cursorAttrDocVal != null
								&& cursorAttrDocVal.getCount() > 0)
							changedposattrs.add(tmpTask);

						if (cursorAttrDocVal != null) {
							cursorAttrDocVal.close();
						}

						fullposattrs.add(tmpTask);
					} while (cursorAttrs.moveToNext());
				}
				cursorAttrs.close();
				// Set to null after closing so that the finally block does not close the same
				// cursor a second time.
				cursorAttrs = null;
			} while (cursorCategory.moveToNext());
		}

		} finally {
		if (cursorAttrs != null)
			cursorAttrs.close();
		if (cursorCategory != null)
			cursorCategory.close();
		if (cursorPos != null)
			cursorPos.close();
		}

		// Only entries that TaskObject marks as visible reach the adapter; processGroupClick
		// toggles visibility later.
		posattrs.clear();
		for (int i = 0; i < fullposattrs.size(); i++) {
			if (fullposattrs.get(i).isVisible())
				posattrs.add(fullposattrs.get(i));
		}
	}

	private void initCustomerInfoData_FinishStage() {
		sVisibleInitCustomerInfoDataFlag = false;
		// Enables Save for preloaded document items, except for an existing document with
		// workstate 1. The adapter is created only now, on the UI thread, after the lists are
		// filled.
		if (newoperation || docworkstate != 1)
			if (changedposattrs.size() > 0)
				findViewById(R.id.btSave).setEnabled(true);
		custAttrsListView.setAdapter(new CustomerInfoAdapter(this));
	}

	private void cancelCustomerInfoData() {
		setResult(RESULT_CANCELED, null);
		finish();
	}

	/**
	 * A save already in progress is not started twice; the flag only marks that its progress
	 * dialog should show.
	 */
	private void saveCustomerInfoData_StartStage() {
		sVisibleSaveCustomerInfoDataFlag = true;
		if (!sStartSaveCustomerInfoDataFlag)
			new SaveCustomerInfoData().execute();
	}

	/**
	 * Runs on the background thread and writes only entries from changedposattrs. The poses
	 * columns are updated first; then the document header and one item row per changed attribute
	 * are written, and in the existing-point case the route stop is marked. Any exception ends the
	 * save, and the task reports it.
	 */
	private void saveCustomerInfoData_AsyncStage() {
		if (SetupPreferencesActivity.getBlockFakeGPS(EditCustomerInfoActivity.this) > 0)
			DeviceLocationManager.checkFakeGPS(EditCustomerInfoActivity.this, false);

		mDataBase.correctAgentInfo();

		// newpos false writes to the existing point named by posid. newpos true reuses posid if it
		// is set, or inserts a new poses row.
		if (!newpos) {
			for (int i = 0; i < changedposattrs.size(); i++) {
				TaskObject task = changedposattrs.get(i);
				// The trimmed code becomes part of the column names, as in attr_<code>, so it is
				// not quoted or escaped.
				String taskCode = task.getCode().trim();
				String value = sqlEscape(task.getValue());
				// The _case column gets an upper-case copy of the value next to the value itself.
				String valueUpper = sqlEscape(task.getValue().toUpperCase());
				double qty = task.getQty();
				int state = task.getState();
				String date = sqlEscape(task.getDate());
				String time = sqlEscape(task.getTime());
				String note = sqlEscape(task.getNote());
				double numVal = task.getNumVal();
				String strVal = sqlEscape(task.getStrVal());
				String prmCode = sqlEscape(task.getPrmCode());
				// This local posid shadows the field with its escaped form; the field itself keeps
				// the raw value.
				String posid = sqlEscape(EditCustomerInfoActivity.this.posid);

				mDataBase.execSQL("UPDATE poses SET attr_" + taskCode + " = '" + value + "', attr_" + taskCode
						+ "_case = '" + valueUpper + "', attr_" + taskCode + "_qty = " + qty + ", attr_" + taskCode
						+ "_state = " + state + ", attr_" + taskCode + "_date = '" + date + "', attr_" + taskCode
						+ "_time = '" + time + "', attr_" + taskCode + "_note = '" + note + "', attr_" + taskCode
						+ "_numval = " + numVal + ", attr_" + taskCode + "_strval = '" + strVal + "', attr_" + taskCode
						+ "_prmcode = '" + prmCode + "'" + "WHERE posid = '" + posid + "'");
			}
			// The document tables are created if absent so that the DELETE and INSERT statements
			// below never fail on a missing table.
			mDataBase
					.execSQL("CREATE TABLE IF NOT EXISTS posattr_doc_head (docid TEXT,central_docid TEXT,workstate SMALLINT NOT NULL,oper_id TEXT,oper_code INTEGER,oper_type INTEGER,posid TEXT,docdate DATE DEFAULT (CURRENT_DATE),doctime TIME DEFAULT (CURRENT_TIME),latitude FLOAT,longitude FLOAT,battery_level INTEGER,hwid TEXT,merchid TEXT,routeid TEXT,notes TEXT);");
			mDataBase
					.execSQL("CREATE TABLE IF NOT EXISTS posattr_doc_items (docid TEXT,attrid TEXT,attrcode INTEGER,price REAL,qty REAL,state INTEGER,date TEXT,time TEXT,note TEXT,numval1 REAL,numval2 REAL,numval3 REAL,numval4 REAL,numval5 REAL,strval1 TEXT,strval2 TEXT,strval3 TEXT,strval4 TEXT,strval5 TEXT,prmcode TEXT);");
			// Editing an existing document deletes its rows and rewrites them under the same
			// docid, so a repeated save replaces rather than duplicates. Otherwise a fresh UUID is
			// stored in the docid field.
			if (!newoperation && docid != null && docid.length() > 0) {
				mDataBase.execSQL("DELETE FROM posattr_doc_items WHERE docid = '" + sqlEscape(docid) + "'");
				mDataBase.execSQL("DELETE FROM posattr_doc_head WHERE docid = '" + sqlEscape(docid) + "'");
			} else
				docid = UUID.randomUUID().toString();
			String hwid = new DeviceID(EditCustomerInfoActivity.this).getDeviceID();

			// Вычисляем дату и время для записи в документ
			SimpleDateFormat formatter_d = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat formatter_t = new SimpleDateFormat("HH:mm:ss");
			Date currDate = new Date();
			// With no known location, latitude and longitude are written as 0.
			Location currLocation = DeviceLocationManager.getCurrentLocation();

			StringBuilder insertSQL = new StringBuilder();
			insertSQL.append("INSERT INTO ").append("posattr_doc_head").append(" (");
			insertSQL
					.append("docid,oper_id,oper_code,oper_type,docdate,doctime,latitude,longitude,battery_level,workstate,posid,hwid,merchid,routeid,notes");
			insertSQL.append(")");
			insertSQL.append(" VALUES (");
			insertSQL.append("'").append(sqlEscape(docid)).append("'");
			// This branch writes this fixed oper_id with oper_code 1 and oper_type 0. The
			// new-point branch writes a different fixed id with oper_code 2.
			insertSQL.append(",").append("'").append("38EF688E-2B5D-4EBA-BD02-8D86F272BCBB").append("'");

			insertSQL.append(",").append("").append(1).append("");
			insertSQL.append(",").append("").append(0).append("");

			insertSQL.append(",").append("'").append(formatter_d.format(currDate)).append("'");
			insertSQL.append(",").append("'").append(formatter_t.format(currDate)).append("'");
			insertSQL.append(",").append("").append((currLocation != null) ? currLocation.getLatitude() : 0)
					.append("");
			insertSQL.append(",").append("").append((currLocation != null) ? currLocation.getLongitude() : 0)
					.append("");
			insertSQL.append(",").append("").append(BatteryInfo.getBatteryLevel(EditCustomerInfoActivity.this))
					.append("");
			// workstate is written as 0 for every saved header, and notes is written empty.
			insertSQL.append(",").append("0");
			insertSQL.append(",").append("'").append(sqlEscape(posid)).append("'");
			insertSQL.append(",").append("'").append(sqlEscape(hwid)).append("'");
			// merchid comes from the static agent id kept by DBMain.
			insertSQL.append(",").append("'").append(sqlEscape(DBMain.sAgentId)).append("'");
			insertSQL.append(",").append("'").append(sqlEscape(routeid)).append("'");
			insertSQL.append(",").append("'").append("").append("'");
			insertSQL.append(")");
			mDataBase.execSQL(insertSQL.toString());

			// One item row per changed attribute, in changedposattrs order, which is the order of
			// the last edits.
			for (int i = 0; i < changedposattrs.size(); i++) {

				TaskObject task = changedposattrs.get(i);
				String addattrsposdocid = sqlEscape(docid);
				String addattrsposattrid = sqlEscape(task.getId().trim());
				String addattrsposattrcode = task.getCode().trim();
				double addattrsposprice = task.getPrice();
				double addattrsposqty = task.getQty();
				int addattrsposstate = task.getState();
				String addattrsposdate = sqlEscape(task.getDate().trim());
				String addattrsposTime = sqlEscape(task.getTime().trim());
				String addattrsposnote = sqlEscape(task.getNote().trim());
				double addattrsposnumval1 = task.getNumVal();
				double addattrsposnumval2 = task.getNumVal2();
				double addattrsposnumval3 = task.getNumVal3();
				double addattrsposnumval4 = task.getNumVal4();
				double addattrsposnumval5 = task.getNumVal5();
				String addattrsposstrval1 = sqlEscape(task.getStrVal().trim());
				String addattrsposstrval2 = sqlEscape(task.getStrVal2().trim());
				String addattrsposstrval3 = sqlEscape(task.getStrVal3().trim());
				String addattrsposstrval4 = sqlEscape(task.getStrVal4().trim());
				String addattrsposstrval5 = sqlEscape(task.getStrVal5().trim());
				String addattrsposprmcode = sqlEscape(task.getPrmCode().trim());

				mDataBase
						.execSQL("INSERT INTO posattr_doc_items (docid,attrid,attrcode,price,qty,state,date,time,note,numval1,numval2,numval3,numval4,numval5,strval1,strval2,strval3,strval4,strval5,prmcode) VALUES ('"
								+ addattrsposdocid
								+ "',"
								+ "'"
								+ addattrsposattrid
								+ "',"
								+ "'"
								+ addattrsposattrcode
								+ "',"
								+ addattrsposprice
								+ ","
								+ addattrsposqty
								+ ","
								+ addattrsposstate
								+ ","
								+ "'"
								+ addattrsposdate
								+ "',"
								+ "'"
								+ addattrsposTime
								+ "',"
								+ "'"
								+ addattrsposnote
								+ "',"
								+ addattrsposnumval1
								+ ","
								+ addattrsposnumval2
								+ ","
								+ addattrsposnumval3
								+ ","
								+ addattrsposnumval4
								+ ","
								+ addattrsposnumval5
								+ ","
								+ "'"
								+ addattrsposstrval1
								+ "',"
								+ "'"
								+ addattrsposstrval2
								+ "',"
								+ "'"
								+ addattrsposstrval3
								+ "',"
								+ "'"
								+ addattrsposstrval4
								+ "',"
								+ "'"
								+ addattrsposstrval5 + "'," + "'" + addattrsposprmcode + "'" + ")");
			}

			// Marks this point's stop in the route as processed only when a route id was passed
			// in.
			if (routeid.length() > 0) {
				mDataBase.execSQL("UPDATE dayroute_poses SET processed = 1 WHERE routeid = '" + sqlEscape(routeid)
						+ "'" + "  AND posid = '" + sqlEscape(posid) + "' " + "");
			}
		} else {
			String newposid;
			if (posid.length() > 0)
				newposid = posid;
			else {
				// Inserts a blank point row (empty category, code and customer, zero coordinates,
				// state 'N') for the attribute updates below. The field posid stays empty, so the
				// finish stage shows its warning.
				newposid = UUID.randomUUID().toString();
				mDataBase.execSQL("INSERT INTO poses (" + "posid" + "," + "categoryid" + "," + "code" + "," + "customerid"
						+ "," + "latitude" + "," + "longitude" + "," + "state" + ") VALUES (" + "'" + newposid + "'" + "," + "''"
						+ "," + "''" + "," + "''" + "," + 0 + "," + 0 + "," + "'N'" + ")");
			}

			for (int i = 0; i < changedposattrs.size(); i++) {
				TaskObject task = changedposattrs.get(i);
				String taskCode = task.getCode().trim();
				String value = sqlEscape(task.getValue());
				String valueUpper = sqlEscape(task.getValue().toUpperCase());
				double qty = task.getQty();
				int state = task.getState();
				String date = sqlEscape(task.getDate());
				String time = sqlEscape(task.getTime());
				String note = sqlEscape(task.getNote());
				double numVal = task.getNumVal();
				String strVal = sqlEscape(task.getStrVal());
				String prmCode = sqlEscape(task.getPrmCode());

				// Same column scheme as the existing-point branch, but keyed by newposid.
				mDataBase.execSQL("UPDATE poses SET attr_" + taskCode + " = '" + value + "', attr_" + taskCode
						+ "_case = '" + valueUpper + "', attr_" + taskCode + "_qty = " + qty + ", attr_" + taskCode
						+ "_state = " + state + ", attr_" + taskCode + "_date = '" + date + "', attr_" + taskCode
						+ "_time = '" + time + "', attr_" + taskCode + "_note = '" + note + "', attr_" + taskCode
						+ "_numval = " + numVal + ", attr_" + taskCode + "_strval = '" + strVal + "', attr_" + taskCode
						+ "_prmcode = '" + prmCode + "'" + "WHERE posid = '" + sqlEscape(newposid) + "'");
			}

			mDataBase
					.execSQL("CREATE TABLE IF NOT EXISTS posattr_doc_head (docid TEXT,central_docid TEXT,workstate SMALLINT NOT NULL,oper_id TEXT,oper_code INTEGER,oper_type INTEGER,posid TEXT,docdate DATE DEFAULT (CURRENT_DATE),doctime TIME DEFAULT (CURRENT_TIME),latitude FLOAT,longitude FLOAT,battery_level INTEGER,hwid TEXT,merchid TEXT,routeid TEXT,notes TEXT);");
			mDataBase
					.execSQL("CREATE TABLE IF NOT EXISTS posattr_doc_items (docid TEXT,attrid TEXT,attrcode INTEGER,price REAL,qty REAL,state INTEGER,date TEXT,time TEXT,note TEXT,numval1 REAL,numval2 REAL,numval3 REAL,numval4 REAL,numval5 REAL,strval1 TEXT,strval2 TEXT,strval3 TEXT,strval4 TEXT,strval5 TEXT,prmcode TEXT);");
			// Same replace-or-create rule for the document as in the existing-point branch.
			if (!newoperation && docid != null && docid.length() > 0) {
				mDataBase.execSQL("DELETE FROM posattr_doc_items WHERE docid = '" + sqlEscape(docid) + "'");
				mDataBase.execSQL("DELETE FROM posattr_doc_head WHERE docid = '" + sqlEscape(docid) + "'");
			} else
				docid = UUID.randomUUID().toString();

			String hwid = new DeviceID(EditCustomerInfoActivity.this).getDeviceID();

			// Вычисляем дату и время для записи в документ
			SimpleDateFormat formatter_d = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat formatter_t = new SimpleDateFormat("HH:mm:ss");
			Date currDate = new Date();
			Location currLocation = DeviceLocationManager.getCurrentLocation();
			StringBuilder insertSQL = new StringBuilder();
			insertSQL.append("INSERT INTO ").append("posattr_doc_head").append(" (");
			insertSQL
					.append("docid,oper_id,oper_code,oper_type,docdate,doctime,latitude,longitude,battery_level,workstate,posid,hwid,merchid,routeid,notes");
			insertSQL.append(")");
			insertSQL.append(" VALUES (");
			insertSQL.append("'").append(sqlEscape(docid)).append("'");
			// The new-point branch's fixed oper_id, written with oper_code 2.
			insertSQL.append(",").append("'").append("139CDE0D-5067-4269-A0B5-BA5D1000FC95").append("'");

			insertSQL.append(",").append("").append(2).append("");
			insertSQL.append(",").append("").append(0).append("");

			insertSQL.append(",").append("'").append(formatter_d.format(currDate)).append("'");
			insertSQL.append(",").append("'").append(formatter_t.format(currDate)).append("'");
			insertSQL.append(",").append("").append((currLocation != null) ? currLocation.getLatitude() : 0)
					.append("");
			insertSQL.append(",").append("").append((currLocation != null) ? currLocation.getLongitude() : 0)
					.append("");
			insertSQL.append(",").append("").append(BatteryInfo.getBatteryLevel(EditCustomerInfoActivity.this))
					.append("");
			insertSQL.append(",").append("0");
			// The header links to newposid, which is either the passed posid or the UUID generated
			// above.
			insertSQL.append(",").append("'").append(sqlEscape(newposid)).append("'");
			insertSQL.append(",").append("'").append(sqlEscape(hwid)).append("'");
			insertSQL.append(",").append("'").append(sqlEscape(DBMain.sAgentId)).append("'");
			insertSQL.append(",").append("'").append(sqlEscape(routeid)).append("'");
			insertSQL.append(",").append("'").append("").append("'");
			insertSQL.append(")");
			mDataBase.execSQL(insertSQL.toString());

			for (int i = 0; i < changedposattrs.size(); i++) {

				TaskObject task = changedposattrs.get(i);
				String addattrsposdocid = sqlEscape(docid);
				String addattrsposattrid = sqlEscape(task.getId().trim());
				String addattrsposattrcode = task.getCode().trim();
				double addattrsposprice = task.getPrice();
				double addattrsposqty = task.getQty();
				int addattrsposstate = task.getState();
				String addattrsposdate = sqlEscape(task.getDate().trim());
				String addattrsposTime = sqlEscape(task.getTime().trim());
				String addattrsposnote = sqlEscape(task.getNote().trim());
				double addattrsposnumval1 = task.getNumVal();
				double addattrsposnumval2 = task.getNumVal2();
				double addattrsposnumval3 = task.getNumVal3();
				double addattrsposnumval4 = task.getNumVal4();
				double addattrsposnumval5 = task.getNumVal5();
				String addattrsposstrval1 = sqlEscape(task.getStrVal().trim());
				String addattrsposstrval2 = sqlEscape(task.getStrVal2().trim());
				String addattrsposstrval3 = sqlEscape(task.getStrVal3().trim());
				String addattrsposstrval4 = sqlEscape(task.getStrVal4().trim());
				String addattrsposstrval5 = sqlEscape(task.getStrVal5().trim());
				String addattrsposprmcode = sqlEscape(task.getPrmCode().trim());

				mDataBase
						.execSQL("INSERT INTO posattr_doc_items (docid,attrid,attrcode,price,qty,state,date,time,note,numval1,numval2,numval3,numval4,numval5,strval1,strval2,strval3,strval4,strval5,prmcode) VALUES ('"
								+ addattrsposdocid
								+ "',"
								+ "'"
								+ addattrsposattrid
								+ "',"
								+ "'"
								+ addattrsposattrcode
								+ "',"
								+ addattrsposprice
								+ ","
								+ addattrsposqty
								+ ","
								+ addattrsposstate
								+ ","
								+ "'"
								+ addattrsposdate
								+ "',"
								+ "'"
								+ addattrsposTime
								+ "',"
								+ "'"
								+ addattrsposnote
								+ "',"
								+ addattrsposnumval1
								+ ","
								+ addattrsposnumval2
								+ ","
								+ addattrsposnumval3
								+ ","
								+ addattrsposnumval4
								+ ","
								+ addattrsposnumval5
								+ ","
								+ "'"
								+ addattrsposstrval1
								+ "',"
								+ "'"
								+ addattrsposstrval2
								+ "',"
								+ "'"
								+ addattrsposstrval3
								+ "',"
								+ "'"
								+ addattrsposstrval4
								+ "',"
								+ "'"
								+ addattrsposstrval5 + "'," + "'" + addattrsposprmcode + "'" + ")");
			}
		}
	}

	/**
	 * A point that already had a posid closes at once with RESULT_OK. A newly created point first
	 * shows a warning dialog, and its OK button finishes with RESULT_OK.
	 */
	private void saveCustomerInfoData_FinishStage() {
		sVisibleSaveCustomerInfoDataFlag = false;
		if (posid.length() > 0) {
			setResult(RESULT_OK, null);
			finish();
		} else {
			new AlertDialog.Builder(this).setMessage(getString(R.string.lb_new_cust_visible_warn)).setTitle(
					android.R.string.dialog_alert_title).setPositiveButton(android.R.string.ok,
					new OkOnClickListener(this)).setCancelable(false).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// TaskActivity returns the edited TaskObject under its class-name extra key. Any failure
		// while merging it is shown to the user instead of being thrown.
		if (requestCode == MSG_TASK) {
			if (resultCode == RESULT_OK) {
				try {
					processAttrs((TaskObject) data.getParcelableExtra("com.quanolin.android.mobilesop.task.TaskObject"));
				} catch (Exception e) {
					DisplayErrorHandler.displayError(EditCustomerInfoActivity.this, e.toString());
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog;
		// Any other id returns null, which the framework treats as no dialog.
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
			break;
		}
		return dialog;
	}

	private void log(String msg, String error) {
		// Errors are shown only while the activity is alive; after destroy there is no window to
		// attach an alert to.
		if (error != null && !mDestroyed)
			new AlertDialog.Builder(EditCustomerInfoActivity.this).setMessage(msg + ":\n" + error).setTitle(
					android.R.string.dialog_alert_title).setPositiveButton(android.R.string.ok, null).setCancelable(true).show();
	}

	/**
	 * Replaces the entry with the same id in all three lists, stopping at the first match in each,
	 * and refreshes the list. In changedposattrs the old entry is removed and the new one
	 * appended, so a re-edited attribute moves to the end. Example: changes [A, B] plus a new edit
	 * of A become [B, A].
	 */
	private void processAttrs(TaskObject task) {
		for (int i = 0; i < changedposattrs.size(); i++) {

			if (changedposattrs.get(i).getId().equals(task.getId())) {
				changedposattrs.remove(i);
				break;
			}
		}
		changedposattrs.add(task);
		findViewById(R.id.btSave).setEnabled(true);

		for (int i = 0; i < posattrs.size(); i++) {
			if (posattrs.get(i).getId().equals(task.getId())) {
				posattrs.set(i, task);
				break;
			}
		}

		for (int i = 0; i < fullposattrs.size(); i++) {
			if (fullposattrs.get(i).getId().equals(task.getId())) {
				fullposattrs.set(i, task);
				break;
			}
		}

		((BaseAdapter) custAttrsListView.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * A linear scan by id; the adapter uses it to choose the highlighted row layout.
	 */
	private boolean isProcessed(TaskObject task) {
		for (int i = 0; i < changedposattrs.size(); i++) {
			if (changedposattrs.get(i).getId().equals(task.getId())) {
				return true;
			}
		}
		return false;
	}

	// Doubles single quotes so the value can be embedded in an SQL string literal
	private static String sqlEscape(String value) {
		// Example: it's becomes it''s. A null value is returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	// //////////////////////////////////////////////////////////////////////
	// Private classes
	// //////////////////////////////////////////////////////////////////////
	private class SaveCustomerInfoData extends AsyncTask<String, String, Void> {
		/**
		 * Set when the save throws, so onPostExecute skips the finish stage and the activity stays
		 * open showing the error alert.
		 */
		private boolean saveFailed = false;

		@Override
		protected Void doInBackground(String... params) {
			try {
				saveCustomerInfoData_AsyncStage();
			} catch (Exception exception) {
				// Errors are passed to the UI thread as a message and detail pair for the alert;
				// the finish stage is then skipped.
				saveFailed = true;
				// The message and detail are passed as a pair to onProgressUpdate, which shows
				// them on the UI thread through log.
				publishProgress(getString(R.string.err_SaveCustomerInfoDataUnknownException), exception.toString());
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			log(progress[0], progress[1]);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set on the UI thread before doInBackground starts, so a second Save press during the
			// run cannot start another task.
			sStartSaveCustomerInfoDataFlag = true;
			if (sVisibleSaveCustomerInfoDataFlag)
				showDialog(DIALOG_DATASAVING_KEY);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Cleared before the destroy check so that closeDBIfIdle sees this task as finished.
			sStartSaveCustomerInfoDataFlag = false;
			// After destroy, only the database close runs; the views and dialogs belong to a
			// finished activity.
			if (mDestroyed) { closeDBIfIdle(); return; }
			if (sVisibleSaveCustomerInfoDataFlag)
				removeDialog(DIALOG_DATASAVING_KEY);
			if (!saveFailed)
				saveCustomerInfoData_FinishStage();
		}
	}

	private class InitCustomerInfoData extends AsyncTask<String, String, Void> {
		@Override
		protected Void doInBackground(String... params) {
			try {
				initCustomerInfoData_AsyncStage();
			} catch (Exception exception) {
				// Unlike the save task, no failure flag is kept: the finish stage still runs and
				// shows whatever was loaded before the error.
				publishProgress(getString(R.string.err_InitCustomerInfoDataUnknownException), exception.toString());
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			log(progress[0], progress[1]);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			sStartInitCustomerInfoDataFlag = true;
			if (sVisibleInitCustomerInfoDataFlag)
				showDialog(DIALOG_DATALOADING_KEY);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Cleared first so that the adapter created by the finish stage reports the real row
			// count.
			sStartInitCustomerInfoDataFlag = false;
			if (mDestroyed) { closeDBIfIdle(); return; }
			if (sVisibleInitCustomerInfoDataFlag)
				removeDialog(DIALOG_DATALOADING_KEY);
			initCustomerInfoData_FinishStage();
		}
	}

	/**
	 * Reads posattrs directly, so processAttrs and processGroupClick only have to call
	 * notifyDataSetChanged.
	 */
	private class CustomerInfoAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		@SuppressWarnings("unused")
		private Context mContext;

		public CustomerInfoAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// Reports no rows while loading runs, so the list never reads lists that the
			// background thread is still filling.
			return (sStartInitCustomerInfoDataFlag) ? 0 : posattrs.size();
		}

		public Object getItem(int position) {
			return posattrs.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Chooses the layout by object type: attribute rows use the plain or the highlighted
		 * layout, depending on isProcessed, and group rows use the category layout. A recycled
		 * view is reused only when its id matches the id of the wanted layout; otherwise a new one
		 * is inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				if (!sStartInitCustomerInfoDataFlag) {
					TaskObject attr = posattrs.get(position);
					if (attr != null) {
						if (attr.getObjectType() == 1) {
							// объект задание
							if (convertView == null) {
								if (isProcessed(attr))
									convertView = mInflater.inflate(R.layout.customer_info_result_highlited, null);
								else
									convertView = mInflater.inflate(R.layout.customer_info_result, null);
							} else {
								if (isProcessed(attr)) {
									if (convertView.getId() != R.id.customer_info_result_highlited)
										convertView = mInflater.inflate(R.layout.customer_info_result_highlited, null);
								} else {
									if (convertView.getId() != R.id.customer_info_result)
										convertView = mInflater.inflate(R.layout.customer_info_result, null);
								}
							}
							((TextView) convertView.findViewById(R.id.info_desc)).setGravity(Gravity.LEFT);
							((TextView) convertView.findViewById(R.id.info_value)).setVisibility(View.VISIBLE);
							((TextView) convertView.findViewById(R.id.info_desc)).setText(attr.getDesc());
							((TextView) convertView.findViewById(R.id.info_value)).setText(attr.getValue());
						} else {
							if (attr.getObjectType() == 0) {
								// объект категория
								if (convertView == null)
									convertView = mInflater.inflate(R.layout.customer_info_category_result, null);
								else {
									if (convertView.getId() != R.id.customer_info_category_result)
										convertView = mInflater.inflate(R.layout.customer_info_category_result, null);
								}
								((TextView) convertView.findViewById(R.id.info_desc)).setText(attr.getDesc());
								// A collapsed group shows the maximized expander icon and an
								// expanded group shows the minimized one.
								if (attr.isCollapsed())
									((ImageView) convertView.findViewById(R.id.stateImage))
											.setImageResource(R.drawable.expander_ic_maximized);
								else
									((ImageView) convertView.findViewById(R.id.stateImage))
											.setImageResource(R.drawable.expander_ic_minimized);
							}
						}
					}
				} else {
					// While loading, or after any exception below, the row becomes a centered
					// empty-data placeholder with the value field hidden.
					if (convertView == null)
						convertView = mInflater.inflate(R.layout.customer_info_result, null);
					else {
						if (convertView.getId() != R.id.customer_info_result)
							convertView = mInflater.inflate(R.layout.customer_info_result, null);
					}
					((TextView) convertView.findViewById(R.id.info_desc)).setGravity(Gravity.CENTER_HORIZONTAL);
					((TextView) convertView.findViewById(R.id.info_desc)).setText(getString(R.string.lb_empty_data));
					((TextView) convertView.findViewById(R.id.info_value)).setVisibility(View.GONE);
				}
			} catch (Exception e) {
				if (convertView == null)
					convertView = mInflater.inflate(R.layout.customer_info_result, null);
				else {
					if (convertView.getId() != R.id.customer_info_result)
						convertView = mInflater.inflate(R.layout.customer_info_result, null);
				}
				((TextView) convertView.findViewById(R.id.info_desc)).setGravity(Gravity.CENTER_HORIZONTAL);
				((TextView) convertView.findViewById(R.id.info_desc)).setText(getString(R.string.lb_empty_data));
				((TextView) convertView.findViewById(R.id.info_value)).setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	private class CustomerInfoListOnItemClickListener implements AdapterView.OnItemClickListener {
		Context parentContext = null;

		CustomerInfoListOnItemClickListener(EditCustomerInfoActivity with_context) {
			parentContext = with_context;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Group rows toggle their children. Attribute rows open TaskActivity with the
			// TaskObject as a parcel, and the edited object comes back through onActivityResult
			// with MSG_TASK.
			if (posattrs.get(position).getObjectType() == 0) {
				processGroupClick(parent, view, position, id);
			} else {
				try {
					TaskObject tmpposattr = posattrs.get(position);
					Intent intent = new Intent(EditCustomerInfoActivity.this, TaskActivity.class);
					intent.putExtra("com.quanolin.android.mobilesop.task.TaskObject", tmpposattr);
					startActivityForResult(intent, MSG_TASK);
				} catch (Exception e) {
					DisplayErrorHandler.displayError(parentContext, e.toString());
				}
			}
		}

		/**
		 * The group's collapsed state is read before it is flipped, and every child takes that old
		 * value as its visibility. Example: a collapsed group (true) becomes expanded and its
		 * children become visible (true). posattrs is then rebuilt from fullposattrs in its
		 * original order.
		 */
		private void processGroupClick(AdapterView<?> parent, View view, int position, long id) {
			String categoryID = posattrs.get(position).getId();
			boolean orgIsCollapsed = posattrs.get(position).isCollapsed();
			for (int i = 0; i < fullposattrs.size(); i++) {
				if (fullposattrs.get(i).getId().equals(categoryID)) {
					fullposattrs.get(i).setCollapsed((!orgIsCollapsed));
					break;
				}
			}

			for (int i = 0; i < fullposattrs.size(); i++) {
				if (fullposattrs.get(i).getParent().equals(categoryID)) {
					fullposattrs.get(i).setVisible(orgIsCollapsed);
				}
			}

			posattrs.clear();
			for (int i = 0; i < fullposattrs.size(); i++) {
				if (fullposattrs.get(i).isVisible()) {
					posattrs.add(fullposattrs.get(i));
				}
			}
			((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * The positive answer of the cancel prompt: the changes are discarded and the activity closes
	 * with RESULT_CANCELED.
	 */
	private final class SaveOnClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			cancelCustomerInfoData();
		}
	}

	/**
	 * The negative answer: the dialog closes by itself and editing continues with all changes
	 * kept.
	 */
	private final class CancelOnClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			// ничего не делаем
		}
	}

	/**
	 * The OK button of the new-point warning, which closes the activity with RESULT_OK after a
	 * successful save.
	 */
	private final class OkOnClickListener implements DialogInterface.OnClickListener {
		private EditCustomerInfoActivity activity;

		public OkOnClickListener(EditCustomerInfoActivity activity) {
			this.activity = activity;
		}

		public void onClick(DialogInterface dialog, int which) {
			activity.setResult(RESULT_OK, null);
			activity.finish();
		}
	}
}
