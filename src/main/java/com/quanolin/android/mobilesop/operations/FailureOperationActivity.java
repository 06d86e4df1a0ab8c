/*
 * Lets the user pick a failure reason for an operation at a point of sale, attach extra photos and
 * a note, and store the result as a document in the local database. onCreate reads the operation
 * context from the launching Intent, opens DBMain and starts a background task that loads the
 * reasons and, for an existing document, its extra files; once loading ends, the list gets its
 * adapter and Proceed may be enabled. Proceed opens a note dialog whose Save starts a second
 * background task that writes the document head and file rows, marks the route point processed,
 * and then finishes with RESULT_OK. The flag fields shared by the UI thread and both tasks track
 * which task runs, and the database is closed only after destruction once neither task runs.
 */
package com.quanolin.android.mobilesop.operations;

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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolin.android.mobilesop.R;
import com.quanolin.android.mobilesop.db.DBMain;
import com.quanolin.android.mobilesop.db.SpinnerDB;
import com.quanolin.android.mobilesop.preferences.SetupPreferencesActivity;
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
 * Handles its own buttons as their click listener, and loads and saves data through two AsyncTask
 * subclasses that call back into the stage methods below.
 */
public class FailureOperationActivity extends Activity implements View.OnClickListener {

  /**
   * Ids passed to showDialog/removeDialog and resolved in onCreateDialog; MSG_EXT_PHOTO is the
   * request code that onActivityResult matches.
   */
  private final static int DIALOG_DATALOADING_KEY = 0;
  private final static int DIALOG_DATASAVING_KEY = 1;
  private final static int MSG_EXT_PHOTO = 2;

  private TextView centerTitleText = null;
  private TextView leftTitleText = null;
  private TextView rightTitleText = null;

  private ListView failureReasonListView = null;

  private DBMain mDataBase = null;
  /**
   * True from the load task's onPreExecute to its onPostExecute; it blocks a second concurrent
   * load, makes the adapter show only the placeholder row, and keeps closeDBIfIdle from closing
   * the database.
   */
  private boolean sStartInitFailureReasonDataFlag = false;
  /**
   * Set before a load starts; decides whether the loading progress dialog is shown and later
   * removed.
   */
  private boolean sVisibleInitFailureReasonDataFlag = false;
  private boolean sStartSaveFailureReasonDataFlag = false;
  private boolean sVisibleSaveFailureReasonDataFlag = false;
  /**
   * Written on the background thread when the save throws, reset at each save start, and read on
   * the UI thread to keep the activity open after a failed save.
   */
  private boolean sSaveFailedFlag = false;
  /**
   * Set in onDestroy so that late task callbacks skip UI work and alerts.
   */
  private boolean mDestroyed = false;

  private String posid = "";
  private String postitle = "";
  private String routeid = "";
  private int opercode = 0;
  private int opertype = 0;
  private String operid = "";
  private String opername = "";
  private String docid = "";
  private String docnote = "";
  private String docreason = "";
  private int docworkstate = 0;
  /**
   * When false and docworkstate is 1, the document is treated as read-only: reason clicks are
   * ignored, Proceed stays disabled, and back or Cancel leave at once.
   */
  private boolean newoperation = true;

  /**
   * Filled in query order by the load task; selectedReason indexes into it, with -1 meaning no
   * choice.
   */
  private List<SpinnerDB> failurereasons = new ArrayList<SpinnerDB>();
  private int selectedReason = -1;
  /**
   * Loaded from the database for an existing document, and replaced wholesale by the list the
   * photo activity returns.
   */
  private ArrayList<ExtFileInfo> extfiles = new ArrayList<ExtFileInfo>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The custom title must be requested before setContentView and its layout set after it, or the
    // title views below are not found.
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    setContentView(R.layout.failure_operation);
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.failure_operation_title);

    centerTitleText = (TextView) findViewById(R.id.title_center);
    leftTitleText = (TextView) findViewById(R.id.title_left);
    rightTitleText = (TextView) findViewById(R.id.title_right);

    (findViewById(R.id.btProceed)).setOnClickListener(this);
    (findViewById(R.id.btProceed)).setEnabled(false);
    (findViewById(R.id.btCancel)).setOnClickListener(this);
    (findViewById(R.id.btExtPhoto)).setOnClickListener(this);

    failureReasonListView = (ListView) findViewById(R.id.reason_list);
    failureReasonListView.setOnItemClickListener(new ReasonListOnItemClickListener(this));

    // Stays open for the activity's life; closeDBIfIdle is the only place here that closes it.
    mDataBase = new DBMain(this);
    mDataBase.openDB();

    Intent data = getIntent();

    // Missing string extras come back as null; opertype defaults to 1, and the other ints default
    // to 0.
    this.routeid = data.getStringExtra("routeid");
    this.posid = data.getStringExtra("posid");
    this.postitle = data.getStringExtra("postitle");
    this.opertype = data.getIntExtra("opertype", 1);
    this.opercode = data.getIntExtra("opercode", 0);
    this.operid = data.getStringExtra("operid");
    this.opername = data.getStringExtra("opername");
    this.docid = data.getStringExtra("docid");
    this.docworkstate = data.getIntExtra("docworkstate", 0);
    this.docnote = data.getStringExtra("docnote");
    this.docreason = data.getStringExtra("docreason");
    this.newoperation = data.getBooleanExtra("newoperation", true);

    this.centerTitleText.setText(opername);
    this.leftTitleText.setText("");
    this.rightTitleText.setText("");

    TextView cust_title = (TextView) findViewById(R.id.customer_title);
    cust_title.setText(postitle);

    // Kicks off the background load; the list has no adapter until the load finishes.
    initFailureReasonData_StartStage();

    // The fake-GPS check runs only when the preference value is positive; this call passes true,
    // while the save path passes false.
    if (SetupPreferencesActivity.getBlockFakeGPS(this) > 0) DeviceLocationManager.checkFakeGPS(this, true);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  public void onResume() {

    super.onResume();

    AppLocale.checkLocale(this);
  }

  @Override
  protected void onDestroy() {
    // The database is opened in onCreate and closed here, or, while a task still runs, when it
    // ends.
    mDestroyed = true;
    closeDBIfIdle();
    super.onDestroy();
  }

  private void closeDBIfIdle() {
    // Called from onDestroy and from both tasks' onPostExecute, so whichever of the three happens
    // last closes the database, and no task loses it mid-query.
    if (mDestroyed && !sStartInitFailureReasonDataFlag && !sStartSaveFailureReasonDataFlag) mDataBase.closeDB();
  }

  @Override
  public void onClick(View v) {
   // Proceed does nothing until a reason is selected.
   int id = v.getId();
   if (id == R.id.btProceed) { 
      if (selectedReason != -1) ConfirmDialog();
   } else if (id == R.id.btCancel) { 
      // Read-only documents and untouched forms (no reason, no photos) leave without asking; for
      // example, one attached photo with no reason still brings up the confirmation.
      if (!newoperation && docworkstate == 1) { 
        cancelFailureReasonData();
      } else if (selectedReason == -1 && extfiles.size() <= 0) {
        cancelFailureReasonData();
      } else { 
        showCancelDialog();
      }
   } else if (id == R.id.btExtPhoto) { 
       StartExtPhotoFiles();
   }
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.operationactivity_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only the extra-photo item is handled here; other items return false so they fall through.
    super.onOptionsItemSelected(item);
    boolean result = true;

    if (item.getItemId() == R.id.menu_ext_photo) {
      StartExtPhotoFiles();
    } else result = false;

    return result;
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    try {
      // Only a successful return from the photo activity counts; the returned list replaces
      // extfiles rather than merging with it, and any failure, such as missing data, is shown as
      // an error.
      if (requestCode == MSG_EXT_PHOTO && resultCode == Activity.RESULT_OK) { // Новые доп. фото

        ArrayList<ExtFileInfo> tmpextfiles = data.getParcelableArrayListExtra("com.quanolin.android.mobilesop.operations.ExtFileInfo");
        extfiles.clear();
        for (int i = 0; i < tmpextfiles.size(); i++)
          extfiles.add(tmpextfiles.get(i));
      }
    } catch (Exception e) {
      DisplayErrorHandler.displayError(this, e.toString());
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    boolean result = true;

    // Проверка на возврат к предыдущей активити (возврат back)
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
      if (!newoperation && docworkstate == 1) { 
        cancelFailureReasonData();
      } else if (selectedReason == -1 && extfiles.size() <= 0) {
        cancelFailureReasonData();
      } else { 
        showCancelDialog();
      }
    } else result = super.onKeyDown(keyCode, event);

    return result;
  }

  /**
   * The dialog is not cancelable, so the user must answer: the positive button leaves without
   * saving, and the negative one keeps editing.
   */
  private void showCancelDialog() {

    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setTitle(R.string.lb_cancel_data_title);
    builder.setMessage(R.string.lb_cancel_data_message);
    builder.setCancelable(false);
    builder.setPositiveButton(getString(R.string.lb_yes), new SaveOnClickListener());
    builder.setNegativeButton(getString(R.string.lb_no), new CancelOnClickListener());

    AlertDialog dialog = builder.create();

    dialog.show();
  }

  private void cancelFailureReasonData() {
    // No result data is returned, so the caller only sees the cancel code.
    setResult(RESULT_CANCELED, null);
    finish();
  }

  /**
   * The lists are cleared and the visible flag is set before execute, so onPreExecute sees the
   * flag and shows the loading dialog.
   */
  private void initFailureReasonData_StartStage() {

    failurereasons.clear();
    extfiles.clear();

    sVisibleInitFailureReasonDataFlag = true;

    // If a load is already running, no second task starts; the running one finishes the job.
    if (!sStartInitFailureReasonDataFlag) {
      InitFailureReasonData taskInitFailureReasonData = new InitFailureReasonData();
      taskInitFailureReasonData.execute();
    }
  }

  /**
   * Runs on the background thread and fills only the lists and selectedReason; the views are
   * touched later in the finish stage.
   */
  private void initFailureReasonData_AsyncStage() {

    // Формируем список причин неудачи
    Cursor cursorReasons = mDataBase.querySQL("SELECT id, desc FROM operation_failure_reasons ORDER BY id");
    if (cursorReasons.moveToFirst()) {
      do {
        SpinnerDB tmpVal = new SpinnerDB(cursorReasons.getString(cursorReasons.getColumnIndex("id")), cursorReasons
            .getString(cursorReasons.getColumnIndex("desc")));
        // The size before the add is the new row's index; for example, a match on the third row
        // gives 2, and if several rows match docreason, the last one wins.
        if (tmpVal.toString().equals(docreason)) selectedReason = failurereasons.size();
        failurereasons.add(tmpVal);
      } while (cursorReasons.moveToNext());
    }
    cursorReasons.close();

    // Only an existing document reloads its extra files, each with the stored file name and state.
    if (!newoperation && docid.length() > 0) {
      // Доп. файлы
      Cursor cursorExtFiles = mDataBase.querySQL("SELECT * FROM operations_doc_extfiles WHERE docid = '" + escapeSql(docid) + "' ");
      if (cursorExtFiles.moveToFirst()) {
        do {
          ExtFileInfo tempExtFile = new ExtFileInfo();
          tempExtFile.setFilePath(cursorExtFiles.getString(cursorExtFiles.getColumnIndex("filename")));
          tempExtFile.setFileState(cursorExtFiles.getInt(cursorExtFiles.getColumnIndex("workstate")));
          extfiles.add(tempExtFile);
        } while (cursorExtFiles.moveToNext());
      }
      cursorExtFiles.close();
    }

  }

  /**
   * Runs on the UI thread after the load task ends.
   */
  private void initFailureReasonData_FinishStage() {

    sVisibleInitFailureReasonDataFlag = false;

    // Proceed is enabled here only for an editable document whose stored reason was found among
    // the loaded rows.
    if ((newoperation || docworkstate != 1) && selectedReason != -1) {
      (findViewById(R.id.btProceed)).setEnabled(true);
    }

    // A fresh adapter is built after each load; the item click listener casts the list's adapter,
    // so clicks rely on this having run.
    failureReasonListView.setAdapter(new FailureReasonAdapter(this));

  }

  /**
   * Mirrors the load start: the visible flag comes first, and a save already running is not
   * duplicated.
   */
  private void saveFailureReasonData_StartStage() {

    sVisibleSaveFailureReasonDataFlag = true;

    if (!sStartSaveFailureReasonDataFlag) {
      SaveFailureReasonData taskSaveFailureReasonData = new SaveFailureReasonData();
      taskSaveFailureReasonData.execute();
    }
  }

  // Экранирует апострофы для подстановки текста в SQL-литерал
  private static String escapeSql(String value) {
    // Doubling each apostrophe keeps the value inside a single-quoted SQL literal; for example,
    // O'Neil becomes O''Neil.
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * Runs on the background thread; any exception is caught by the task and reported through log.
   */
  private void saveFailureReasonData_AsyncStage() {
    if (SetupPreferencesActivity.getBlockFakeGPS(this) > 0) DeviceLocationManager.checkFakeGPS(this, false);
    // БД
    String sql;
    mDataBase.correctAgentInfo();
    // Both tables are created if absent, so the first save on a fresh database can insert.
    sql = "CREATE TABLE IF NOT EXISTS operations_doc_head (docid TEXT,central_docid TEXT,workstate SMALLINT NOT NULL,oper_id TEXT,oper_code INTEGER,oper_type INTEGER,posid TEXT,docdate DATE DEFAULT (CURRENT_DATE),doctime TIME DEFAULT (CURRENT_TIME),latitude FLOAT,longitude FLOAT,battery_level INTEGER,hwid TEXT,merchid TEXT,routeid TEXT,total FLOAT,vat FLOAT,discount FLOAT,received FLOAT,paytype INTEGER,paymentdate DATE,total2 FLOAT,vat2 FLOAT,discount2 FLOAT,received2 FLOAT,paytype2 INTEGER,paymentdate2 DATE,total3 FLOAT,vat3 FLOAT,discount3 FLOAT,received3 FLOAT,paytype3 INTEGER,paymentdate3 DATE,custrefstr TEXT,notes TEXT,calcvalue FLOAT);";
    mDataBase.execSQL(sql);
    sql = "CREATE TABLE IF NOT EXISTS operations_doc_extfiles (docid TEXT,filename TEXT,workstate SMALLINT NOT NULL);";
    mDataBase.execSQL(sql);

    // A new document (or one without an id) gets a random UUID; an existing one has its head and
    // file rows deleted, so the inserts below replace them instead of adding duplicates.
    if (newoperation || docid == null || docid.length() == 0) {
      docid = UUID.randomUUID().toString();
    } else {
      sql = "DELETE FROM operations_doc_head WHERE docid = '" + escapeSql(docid) + "'";
      mDataBase.execSQL(sql);
      sql = "DELETE FROM operations_doc_extfiles WHERE docid = '" + escapeSql(docid) + "'";
      mDataBase.execSQL(sql);
    }

    DeviceID mDeviceID = new DeviceID(this);
    String hwid = mDeviceID.getDeviceID();

    // Both strings come from one Date, so the date and time describe the same instant in the
    // device's default time zone.
    SimpleDateFormat sdf_d = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat sdf_t = new SimpleDateFormat("HH:mm:ss");
    Date currDate = new Date();
    String docdate = sdf_d.format(currDate);
    String doctime = sdf_t.format(currDate);

    // Without a location fix, latitude and longitude are stored as 0.0.
    Location location = DeviceLocationManager.getCurrentLocation();

    // The bounds check leaves the reason text empty when nothing valid is selected.
    String reasonText = "";
    if (selectedReason != -1 && selectedReason < failurereasons.size()) {
      reasonText = failurereasons.get(selectedReason).toString();
    }

    // Примечание пишется в custrefstr, причина неудачи - в notes
    sql = "INSERT INTO operations_doc_head (docid,docdate,doctime,latitude,longitude,battery_level,workstate,oper_id,oper_code,oper_type,posid,hwid,merchid,routeid,total,vat,discount,paytype,paymentdate,total2,vat2,discount2,paytype2,paymentdate2,total3,vat3,discount3,paytype3,paymentdate3,custrefstr,notes)"
        + " VALUES ('" + escapeSql(docid) + "','" + docdate + "','" + doctime + "',"
        + (location != null ? location.getLatitude() : 0.0) + ","
        + (location != null ? location.getLongitude() : 0.0) + ","
        + BatteryInfo.getBatteryLevel(this) + ","
        + /* workstate */"0,"
        + "'" + escapeSql(operid) + "'," + opercode + "," + opertype + ",'" + escapeSql(posid) + "','" + escapeSql(hwid) + "','" + escapeSql(DBMain.sAgentId) + "','" + escapeSql(routeid) + "',"
        + /* total, vat, discount, paytype, paymentdate */"0,0,0,0,'',"
        + /* total2, vat2, discount2, paytype2, paymentdate2 */"0,0,0,0,'',"
        + /* total3, vat3, discount3, paytype3, paymentdate3 */"0,0,0,0,'',"
        + "'" + escapeSql(docnote) + "','" + escapeSql(reasonText) + "')";
    // The head row is written with workstate 0 and with zeroes and empty payment dates in all
    // three total/payment groups.
    mDataBase.execSQL(sql);

    // Доп. файлы
    ExtFileInfo fileInfo;
    // This local docid shadows the field and is reassigned from this.docid on every pass.
    String docid, filePath, fileStateText;
    for (int i = 0; i < extfiles.size(); i++) {
      fileInfo = extfiles.get(i);
      docid = this.docid;
      filePath = fileInfo.getFilePath();
      // The file state is written as a bare number, since the column is numeric.
      fileStateText = String.valueOf(fileInfo.getFileState());
      sql = "INSERT INTO operations_doc_extfiles (docid,filename,workstate) VALUES ('" + escapeSql(docid) + "','" + escapeSql(filePath) + "'," + fileStateText
              + ")";
      mDataBase.execSQL(sql);
    }

    // The route point is marked processed only when the operation came from a route.
    if (routeid.length() > 0) {
      sql = "UPDATE dayroute_poses SET processed = 1 WHERE routeid = '" + escapeSql(routeid) + "'  AND posid = '" + escapeSql(posid) + "' ";
      mDataBase.execSQL(sql);
    }

  }

  private void saveFailureReasonData_FinishStage() {

    // Runs on the UI thread after the save task ends.
    sVisibleSaveFailureReasonDataFlag = false;

    // Reached after every save task, including one whose body threw. In that case the error alert
    // from log has already been shown, and the activity stays open.
    if (sSaveFailedFlag) return;
    // RESULT_OK with no data tells the caller the document was stored.
    setResult(RESULT_OK, null);
    finish();
  }

  /**
   * Both progress dialogs are indeterminate and cannot be dismissed by the user; removeDialog in
   * the tasks discards them, so the next use builds them again; unknown ids yield null.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    ProgressDialog loadingDialog;
    switch (id) {
    case DIALOG_DATALOADING_KEY:
      loadingDialog = new ProgressDialog(FailureOperationActivity.this);
      loadingDialog.setMessage(getString(R.string.msg_dataLoading));
      loadingDialog.setIndeterminate(true);
      loadingDialog.setCancelable(false);
      dialog = loadingDialog;
      break;
    case DIALOG_DATASAVING_KEY:
      loadingDialog = new ProgressDialog(FailureOperationActivity.this);
      loadingDialog.setMessage(getString(R.string.msg_dataSaving));
      loadingDialog.setIndeterminate(true);
      loadingDialog.setCancelable(false);
      dialog = loadingDialog;
      break;
    default:
      dialog = null;
      break;
    }
    return dialog;
  }

  /**
   * Reached from onProgressUpdate on the UI thread; nothing is shown when the error is null or the
   * activity is already destroyed, since an alert needs a live window.
   */
  private void log(String msg, String error) {
    if (error != null && !mDestroyed) {
      new AlertDialog.Builder(FailureOperationActivity.this).setMessage(msg + ":\n" + error)
          .setTitle(android.R.string.dialog_alert_title).setPositiveButton(android.R.string.ok, null).setCancelable(true).show();
    }
  }

  /**
   * Inflates the confirmation layout with no parent and prefills the note, so reopening the dialog
   * shows the last saved text.
   */
  private void ConfirmDialog() {

    //noinspection ConstantConditions
    if (SetupPreferencesActivity.getBlockFakeGPS(this) > 0) DeviceLocationManager.checkFakeGPS(this, false);

    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

    @SuppressWarnings("null")
    View dialogContent = inflater.inflate(R.layout.operation_confirm, null);

    EditText docNoteEdit = (EditText) dialogContent.findViewById(R.id.doc_note);
    docNoteEdit.setText(docnote);

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(dialogContent);
    builder.setCancelable(true);
    builder.setPositiveButton(getString(R.string.lb_save), new ConfirmOkOnClickListener(this));
    builder.setNegativeButton(getString(R.string.lb_cust_cancel), new ConfirmCancelOnClickListener(this));

    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * The photo activity receives the current files and the document state, and its result comes
   * back through onActivityResult under MSG_EXT_PHOTO; launch errors are shown, not thrown.
   */
  private void StartExtPhotoFiles() { // Просмотр доп. фото документа
    try {
      Intent extPhotoActivity = new Intent(this, ExtPhotoFilesActivity.class);
      extPhotoActivity.putParcelableArrayListExtra("com.quanolin.android.mobilesop.operations.ExtFileInfo", extfiles);
      extPhotoActivity.putExtra("docworkstate", docworkstate);
      startActivityForResult(extPhotoActivity, MSG_EXT_PHOTO);
    } catch (Exception e) {
      DisplayErrorHandler.displayError(this, e.toString());
    }
  }

  // - Notes Edit - ///////////////////////////////////////////////////////////////////////////////////
  private final class ConfirmOkOnClickListener implements DialogInterface.OnClickListener {
    @SuppressWarnings("unused")
    private Context context;

    public ConfirmOkOnClickListener(Context context) {
      this.context = context;
    }

    /**
     * The note is read from the dialog's own view and stored before the save starts, because the
     * background stage reads docnote.
     */
    public void onClick(DialogInterface dialog, int whichButton) {
        EditText docNoteEdit = (EditText) ((Dialog) dialog).findViewById(R.id.doc_note);
        docnote = docNoteEdit.getText().toString();
        saveFailureReasonData_StartStage();
    }
  }

  private final class ConfirmCancelOnClickListener implements DialogInterface.OnClickListener {
    @SuppressWarnings("unused")
    private Context context;

    public ConfirmCancelOnClickListener(Context context) {
      this.context = context;
    }

    /**
     * Leaves docnote untouched, so text edited in the dialog is dropped.
     */
    public void onClick(DialogInterface dialog, int whichButton) {
    }
  }

  // - List - //////////////////////////////////////////////////////////////////////////////////////
  private class ReasonListOnItemClickListener implements AdapterView.OnItemClickListener {
    ReasonListOnItemClickListener(@SuppressWarnings("unused") Context context) {
    }

    /**
     * The bounds check ignores the placeholder row, which sits at position 0 while the list is
     * loading or empty.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

      if ((newoperation || docworkstate != 1) && position < failurereasons.size()) {
        selectedReason = position;
        if (selectedReason != -1) (findViewById(R.id.btProceed)).setEnabled(true);
        // Обновляем список
        ((BaseAdapter) failureReasonListView.getAdapter()).notifyDataSetChanged();
      }
    }
  }

  private class FailureReasonAdapter extends BaseAdapter {
    @SuppressWarnings("unused")
    private Context mContext;
    private LayoutInflater mInflater;

    public FailureReasonAdapter(Context context) {
      mContext = context;
      mInflater = LayoutInflater.from(context);
    }

    /**
     * Never below 1, so a placeholder row always shows; for example, zero reasons, or a load still
     * running, gives a count of 1.
     */
    public int getCount() {
      int cnt = 1;
      if (!sStartInitFailureReasonDataFlag && failurereasons.size() != 0) {
        cnt = failurereasons.size();
      }
      return cnt;
    }

    public Object getItem(int position) {
      return failurereasons.get(position);
    }

    public long getItemId(int position) {
      return position;
    }

    /**
     * A recycled view is reused only if its root id matches the layout the row needs (highlighted
     * for the selected position, plain otherwise); otherwise a new view is inflated.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

      try {
        if (!sStartInitFailureReasonDataFlag && position < failurereasons.size()) {
          SpinnerDB tmpVal = failurereasons.get(position);
          if (tmpVal != null) {

            if (convertView == null) {
              if (selectedReason == position) convertView = mInflater.inflate(R.layout.failure_operation_result_highlited, null);
              else convertView = mInflater.inflate(R.layout.failure_operation_result, null);
            } else {
              if (selectedReason == position) {
                if (convertView.getId() != R.id.failure_operation_result_highlited) convertView = mInflater.inflate(R.layout.failure_operation_result_highlited, null);
              } else {
                if (convertView.getId() != R.id.failure_operation_result) convertView = mInflater.inflate(R.layout.failure_operation_result, null);
              }
            }

            ((TextView) convertView.findViewById(R.id.info_desc)).setGravity(Gravity.LEFT);
            ((TextView) convertView.findViewById(R.id.info_desc)).setText(tmpVal.toString());

          }
        } else {
          // The placeholder row uses the plain layout with the empty-data text centred.
          if (convertView == null) {
            convertView = mInflater.inflate(R.layout.failure_operation_result, null);
          } else {
            if (convertView.getId() != R.id.failure_operation_result) convertView = mInflater.inflate(R.layout.failure_operation_result, null);
          }
          ((TextView) convertView.findViewById(R.id.info_desc)).setGravity(Gravity.CENTER_HORIZONTAL);
          ((TextView) convertView.findViewById(R.id.info_desc)).setText(getString(R.string.lb_empty_data));
        }
      } catch (Exception e) {
        // Any error while building a row falls back to the same placeholder, so the list never
        // gets a null view.
        if (convertView == null) {
          convertView = mInflater.inflate(R.layout.failure_operation_result, null);
        } else {
          if (convertView.getId() != R.id.failure_operation_result) convertView = mInflater.inflate(R.layout.failure_operation_result, null);
        }
        ((TextView) convertView.findViewById(R.id.info_desc)).setGravity(Gravity.CENTER_HORIZONTAL);
        ((TextView) convertView.findViewById(R.id.info_desc)).setText(getString(R.string.lb_empty_data));
      }

      return convertView;
    }
  }

  // - Button Cancel - /////////////////////////////////////////////////////////////////////////////////
  private final class SaveOnClickListener implements DialogInterface.OnClickListener {
    /**
     * Positive answer of the cancel dialog: it discards the input.
     */
    public void onClick(DialogInterface dialog, int whichButton) {
      // выходим без сохранения
      cancelFailureReasonData();
    }
  }

  private final class CancelOnClickListener implements DialogInterface.OnClickListener {
    public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int whichButton) {
    // none to do
    }
  }

  // - Async Tasks - ///////////////////////////////////////////////////////////////////////////////////
  private class InitFailureReasonData extends AsyncTask<String, String, Void> {
    @Override
    protected Void doInBackground(String... params) {
      try {
        initFailureReasonData_AsyncStage();
      } catch (Exception e) {
        // The message and error text go to the UI thread, where onProgressUpdate shows them
        // through log.
        publishProgress(getString(R.string.err_InitOperationDataUnknownException), e.toString());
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
      // Set on the UI thread before the background work starts, so the adapter and closeDBIfIdle
      // see the running load.
      sStartInitFailureReasonDataFlag = true;
      if (sVisibleInitFailureReasonDataFlag) showDialog(DIALOG_DATALOADING_KEY);
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      sStartInitFailureReasonDataFlag = false;
      // After destruction, only the database close is attempted, and only if no save is running.
      if (mDestroyed) { closeDBIfIdle(); return; }
      if (sVisibleInitFailureReasonDataFlag) removeDialog(DIALOG_DATALOADING_KEY);
      initFailureReasonData_FinishStage();
    }
  }

  private class SaveFailureReasonData extends AsyncTask<String, String, Void> {
    @Override
    protected Void doInBackground(String... params) {
      try {
        saveFailureReasonData_AsyncStage();
      } catch (Exception e) {
        // Set before publishing, so the finish stage sees the failure even though the error alert
        // is shown separately.
        sSaveFailedFlag = true;
        publishProgress(getString(R.string.err_SaveOperationDataUnknownException), e.toString());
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
      sStartSaveFailureReasonDataFlag = true;
      // Reset at each save start, so an earlier failure does not block a later successful save
      // from finishing.
      sSaveFailedFlag = false;
      if (sVisibleSaveFailureReasonDataFlag) showDialog(DIALOG_DATASAVING_KEY);
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      sStartSaveFailureReasonDataFlag = false;
      // After destruction, the finish stage is skipped and the database closes once the load task
      // is idle too.
      if (mDestroyed) { closeDBIfIdle(); return; }
      if (sVisibleSaveFailureReasonDataFlag) removeDialog(DIALOG_DATASAVING_KEY);
      saveFailureReasonData_FinishStage();
    }
  }
}
