/*
 * Runs a merchandising document screen. A background load reads the categories and this customer's
 * tasks into fulltasks, and a task with a saved row for the document joins proceededtasks. The UI
 * thread then attaches the list adapter and computes the totals. Tapping a task opens
 * TaskActivity, and the edited object comes back through onActivityResult into processTask, which
 * updates all three task lists and reruns the Lua-based summary. Search text, barcode scans and
 * group toggles set visibility flags in fulltasks and rebuild displayedtasks from them. Proceed
 * opens a confirm dialog whose Save writes the head, item and category rows in the background and
 * then finishes the activity with RESULT_OK.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.quanolin.android.mobilesop.utils.LuaInterface;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Merchandising screen: it loads the customer's merchandising tasks grouped by category, lets the
 * user edit each task in TaskActivity, computes the category and document values with their Lua
 * formulas, and saves the edited tasks as one document. Editing an existing document rewrites it
 * under the same docid; a sent document opens read-only.
 */
public class MerchOperationActivity extends Activity implements OnClickListener {

    //constants define below
    /**
     * Request code for TaskActivity. It must differ from IntentIntegrator.REQUEST_CODE, because
     * onActivityResult tells the results apart only by this code.
     */
    private static final int MSG_TASK = 1;
    /**
     * Ids for showDialog and removeDialog. For each one, onCreateDialog builds an indeterminate
     * progress dialog that the user cannot cancel, and each background task shows its dialog in
     * onPreExecute and removes it in onPostExecute.
     */
    private static final int DIALOG_DATALOADING_KEY = 0;
    private static final int DIALOG_DATASAVING_KEY = 1;

    //UI elements declare below
    private TextView centerTitleText = null;
    /**
     * The left and right title slots are only cleared in onCreate. The centre slot shows the
     * operation name.
     */
    private TextView leftTitleText = null;
    private TextView rightTitleText = null;
    private ListView taskListView = null;

    /**
     * Opened in onCreate and closed only by closeDBIfIdle. Both background tasks read or write
     * through it off the UI thread, so it must stay open until neither task is running.
     */
    private DBMain mDataBase = null;

    /**
     * The sStart flags are true from a task's onPreExecute to its onPostExecute, and they stop a
     * second task of the same kind from starting. The sVisible flags say whether that task shows
     * and removes its progress dialog.
     */
    private boolean sStartInitMerchDataFlag = false;
    private boolean sVisibleInitMerchDataFlag = false;
    private boolean sStartSaveMerchDataFlag = false;
    private boolean sVisibleSaveMerchDataFlag = false;
    /**
     * Set on the save task's background thread when saveMerchData_AsyncStage throws, reset in the
     * save task's onPreExecute, and read by saveMerchData_FinishStage to keep the activity open
     * after a failed save.
     */
    private boolean sSaveMerchDataFailed = false;
    /**
     * Set in onDestroy. Background tasks that finish later then skip all view work and error
     * dialogs and only try to close the database.
     */
    private boolean mDestroyed = false;

    //variables declare below
    private String posid = "";
    private String postitle = "";
    private String routeid = "";
    /**
     * opercode keys every merch query and the operation_types lookup. opertype is only copied into
     * the document head row.
     */
    private int opercode = 0;
    private int opertype = 0;
    private String operid = "";
    private String opername = "";
    /**
     * docid names the document being edited. When saving a new document it is replaced by a random
     * UUID. A docworkstate of 1 together with a newoperation of false marks a sent document, which
     * is shown locked and is never saved again.
     */
    private String docid = "";
    private String docnote = "";
    private int docworkstate = 0;
    private boolean newoperation = true;

    /**
     * fulltasks holds categories (object type 0) followed by their tasks (type 2), in category
     * code and sortline order. displayedtasks is its currently visible subset, and the list
     * adapter reads only that subset. proceededtasks holds the tasks of this document, and only
     * these are saved.
     */
    private List<TaskObject> fulltasks = new ArrayList<TaskObject>();
    private List<TaskObject> displayedtasks = new ArrayList<TaskObject>();
    private List<TaskObject> proceededtasks = new ArrayList<TaskObject>();

    /**
     * Always lowercased by the text watcher, also after a scan, because the scan writes into the
     * search box and that fires the watcher. An empty filter lets every task of the expanded
     * categories show.
     */
    private String mCurTextFilter = "";

    /**
     * The Lua formula of the operation type. The document value is computed from the category
     * values with it.
     */
    private String oper_formula = "";
    /**
     * The document value last computed by setSummaryInfo. It appears in the summary line with two
     * decimals and is written to the calcvalue column of the head row on save.
     */
    private double oper_calcvalue = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window rules require the custom title to be requested before setContentView and its
        // layout to be set after it. In any other order the title layout is not applied.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.merch_operation);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.merch_operation_title);

        //get current resource
        centerTitleText = (TextView)findViewById(R.id.title_center);
        leftTitleText = (TextView)findViewById(R.id.title_left);
        rightTitleText = (TextView)findViewById(R.id.title_right);

        findViewById(R.id.btProceed).setOnClickListener(this);
        // Proceed stays disabled until loading finds saved tasks or a task is edited.
        findViewById(R.id.btProceed).setEnabled(false);
        findViewById(R.id.btCancel).setOnClickListener(this);
        findViewById(R.id.btMinMax).setOnClickListener(this);
        findViewById(R.id.btBarCode).setOnClickListener(this);
        ((EditText)findViewById(R.id.search_box)).addTextChangedListener(new searchTextWatcher());
        findViewById(R.id.btSearchClear).setOnClickListener(this);

        taskListView = (ListView)findViewById(R.id.task_list);
        taskListView.setOnItemClickListener(new TaskListOnItemClickListener(this));

        //open data base
        mDataBase = new DBMain(this);
        // The database must be open before the load task starts, because initMerchData_AsyncStage
        // queries mDataBase.db at once.
        mDataBase.openDB();

        //initialize variables with extra elements
        Intent data = getIntent();
        // getStringExtra returns null for a missing extra. Most of these values pass through nvl
        // before they are bound into SQL, while docid is used directly when an existing document
        // is loaded.
        routeid = data.getStringExtra("routeid");
        posid = data.getStringExtra("posid");
        postitle = data.getStringExtra("postitle");
        // Missing extras give opertype 1, opercode 0 and docworkstate 0. Only an explicit
        // workstate of 1 therefore locks a document.
        opertype = data.getIntExtra("opertype", 1);
        opercode = data.getIntExtra("opercode", 0);
        operid = data.getStringExtra("operid");
        opername = data.getStringExtra("opername");
        docid = data.getStringExtra("docid");
        docworkstate = data.getIntExtra("docworkstate", 0);
        docnote = data.getStringExtra("docnote");
        // newoperation defaults to true. A caller that passes no flag gets a fresh document that
        // is saved under a new UUID.
        newoperation = data.getBooleanExtra("newoperation", true);

        centerTitleText.setText(opername);
        leftTitleText.setText("");
        rightTitleText.setText("");
        ((TextView)findViewById(R.id.customer_title)).setText(postitle);

        //initialize data based on previous/preset solution
        initMerchData_StartStage();

        //check possible fake GPS
        if(SetupPreferencesActivity.getBlockFakeGPS(MerchOperationActivity.this) > 0) DeviceLocationManager.checkFakeGPS(this, true);

    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    public void onResume() {

        super.onResume();

        // Runs on every resume, including the return from TaskActivity or the barcode scanner.
        AppLocale.checkLocale(MerchOperationActivity.this);

    }

    @Override
    protected void onDestroy() {

        // The flag is set before the check. If a task is still running, the check fails here, and
        // that task's onPostExecute repeats it later and closes the database then.
        mDestroyed = true;
        closeDBIfIdle();
        super.onDestroy();
    }

    /**
     * Whichever comes last, onDestroy or the end of the last running task, closes the database.
     * Closing it earlier would pull it out from under a background query or insert.
     */
    private void closeDBIfIdle() {
        if (mDestroyed && !sStartInitMerchDataFlag && !sStartSaveMerchDataFlag) mDataBase.closeDB();
    }

    /**
     * Listener for OnClick events
     */
    public void onClick(View v) {

        int vId = v.getId();
        // Proceed only opens the confirm dialog. The save itself starts from the dialog's Save
        // button.
        if(vId == R.id.btProceed) {
            // With no tasks in the document the button does nothing.
            if(proceededtasks.size() > 0)
                ConfirmDialog();
        } else if(vId == R.id.btCancel) {
            // A sent document (not new, workstate 1) cannot be changed, so it closes without
            // asking. Otherwise it asks for confirmation only if edited tasks would be lost.
            if( !(!newoperation && (docworkstate == 1 )) && (proceededtasks.size() > 0) ) {
                showCancelDialog();
            } else {
                cancelMerchData();
            }
        } else if(vId == R.id.btMinMax) {
            // Collapses or expands all categories at once and then refreshes the visible rows.
            MinMaxGroups();
        } else if(vId == R.id.btSearchClear) {
            // setText also fires the text watcher, which recomputes the filter from the empty
            // text. The explicit calls here repeat that work with the same result.
            mCurTextFilter = "";
            ((EditText)findViewById(R.id.search_box)).setText("");
            setItemVisibility();
            updateDisplayedValues();
        } else if(vId == R.id.btBarCode) {
            startBarCodeScanner();
        }

    }

    /**
     * Listener for OnActivityResult event
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only two request codes are sent from this activity: MSG_TASK for TaskActivity and the
        // scanner integrator's code for barcode scans.
        if (requestCode == MSG_TASK) {
            // A cancelled TaskActivity returns no data and changes nothing.
            if (resultCode == RESULT_OK) {
                try {
                    // RESULT_OK adds the returned task to the document or replaces its earlier
                    // entry. Any exception, for example from missing result data, is shown through
                    // DisplayErrorHandler instead of being thrown.
                    processTask((TaskObject)data.getParcelableExtra("com.quanolin.android.mobilesop.task.TaskObject"), true);
                } catch(Exception e) {
                    DisplayErrorHandler.displayError(this, e.toString());
                }
            } else if (resultCode == TaskActivity.TASK_RESULT_DELETE) {
                try {
                    // A delete result takes the task out of the document. The returned object
                    // still replaces the old one in the display lists, so the row shows its last
                    // values in the plain layout.
                    processTask((TaskObject)data.getParcelableExtra("com.quanolin.android.mobilesop.task.TaskObject"), false);
                } catch(Exception e) {
                    DisplayErrorHandler.displayError(this, e.toString());
                }
            }
        } else if (requestCode == IntentIntegrator.REQUEST_CODE) {

            // parseActivityResult returns null for a request code it does not own. A null content
            // means the scan gave no text, and that case is reported with the camera-unavailable
            // message.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if(scanResult != null) {
                //processing barcode
                String scannedBarCode = scanResult.getContents();
                if (scannedBarCode != null) {
                    //handle scan result: the text watcher filters the tasks by it
                    mCurTextFilter = scannedBarCode;
                    ((EditText)findViewById(R.id.search_box)).setText(mCurTextFilter);
                } else {
                    Toast.makeText(MerchOperationActivity.this, R.string.msg_camera_unavailable, Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * Handles the back key
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first press of back is handled here. Repeats of a held key and all other keys
        // go to super.onKeyDown.
        boolean handled = true;
        // Same rule as the Cancel button.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if(!( !newoperation && (docworkstate == 1 )) && (proceededtasks.size() > 0) ) {
                showCancelDialog();
            } else {
                cancelMerchData();
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Yes goes to SaveOnClickListener, which drops the edits and closes with RESULT_CANCELED. No
     * only dismisses. The dialog cannot be cancelled, so the user has to pick one.
     */
    private void showCancelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.lb_cancel_data_title);
        builder.setMessage(R.string.lb_cancel_data_message);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.lb_yes), new MerchOperationActivity.SaveOnClickListener());
        builder.setNegativeButton(getString(R.string.lb_no), new MerchOperationActivity.CancelOnClickListener());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Closes without writing anything. The caller gets RESULT_CANCELED and no data intent.
     */
    private void cancelMerchData() {
        setResult(Activity.RESULT_CANCELED, null);
        finish();
    }

    /**
     * Clears fulltasks and proceededtasks so that a repeated load cannot duplicate entries. The
     * running flag keeps a second load from starting while one is in flight.
     */
    private void initMerchData_StartStage() {

        fulltasks.clear();
        proceededtasks.clear();
        sVisibleInitMerchDataFlag = true;
        if(!sStartInitMerchDataFlag) (new InitMerchData()).execute();

    }

    /**
     * Runs on a background thread. It fills only the lists and reads the database, and all view
     * work waits for initMerchData_FinishStage.
     */
    private void initMerchData_AsyncStage() {

        Cursor cursorCategory;
        Cursor cursorTasks;
        Cursor cursorTaskVal;
        Cursor cursorOper;

        String categoryId;
        String taskId;
        TaskObject tmpCategory;
        TaskObject tmpTask;

        // The merch tables' opertype holds the operation code.
        cursorCategory = mDataBase.db.rawQuery("SELECT categoryid, name, code, factor, formula, format FROM merchtasks_category WHERE opertype = ? ORDER BY code",
                new String[] { String.valueOf(opercode) });
        // Categories are read in code order, and each one is followed at once by its tasks. That
        // keeps every task directly under its category header in fulltasks.
        if (cursorCategory.moveToFirst()) {
            do {
                // The category id is the parent key that tasks, haveChild, haveProceededChild and
                // setSummaryInfo all match against.
                categoryId = nvl(cursorCategory.getString(cursorCategory.getColumnIndex("categoryid")));
                // Category row: type 0 with an empty parent. Its factor and formula serve the
                // category and document values.
                tmpCategory = new TaskObject(0,
                                             "",
                                             categoryId,
                                             nvl(cursorCategory.getString(cursorCategory.getColumnIndex("code"))),
                                             nvl(cursorCategory.getString(cursorCategory.getColumnIndex("name"))),
                                             "",
                                             "");
                tmpCategory.setFactor(cursorCategory.getDouble(cursorCategory.getColumnIndex("factor")));
                tmpCategory.setFormula(nvl(cursorCategory.getString(cursorCategory.getColumnIndex("formula"))));
                tmpCategory.setFormat(nvl(cursorCategory.getString(cursorCategory.getColumnIndex("format"))));
                fulltasks.add(tmpCategory);

                // Tasks of this category given to this customer or to every customer (empty
                // posid).
                cursorTasks = mDataBase.db.rawQuery("SELECT DISTINCT t.* FROM merchtasks t JOIN merchtasks_poses mp ON mp.taskcode = t.taskcode AND mp.opertype = t.opertype " +
                        "WHERE t.categoryid = ? AND (mp.posid = ? OR mp.posid = '') AND t.opertype = ? ORDER BY t.sortline",
                        new String[] { categoryId, nvl(posid), String.valueOf(opercode) });
                if (cursorTasks.moveToFirst()) {
                    do {
                        // The task's row id becomes the TaskObject id. processTask and isProcessed
                        // match on it, and the save writes it as itemid.
                        taskId = nvl(cursorTasks.getString(cursorTasks.getColumnIndex("id")));

                        tmpTask = new TaskObject(2,
                                                 categoryId,
                                                 taskId,
                                                 nvl(cursorTasks.getString(cursorTasks.getColumnIndex("taskcode"))),
                                                 nvl(cursorTasks.getString(cursorTasks.getColumnIndex("desc"))),
                                                 "",
                                                 nvl(cursorTasks.getString(cursorTasks.getColumnIndex("type"))));
                        // Static task data comes from the merchtasks row whether or not the
                        // document has saved values. Only the price is overwritten below by the
                        // saved row.
                        tmpTask.setDescVal(nvl(cursorTasks.getString(cursorTasks.getColumnIndex("descval1"))));
                        tmpTask.setDescVal2(nvl(cursorTasks.getString(cursorTasks.getColumnIndex("descval2"))));
                        tmpTask.setDescVal3(nvl(cursorTasks.getString(cursorTasks.getColumnIndex("descval3"))));
                        tmpTask.setDescVal4(nvl(cursorTasks.getString(cursorTasks.getColumnIndex("descval4"))));
                        tmpTask.setDescVal5(nvl(cursorTasks.getString(cursorTasks.getColumnIndex("descval5"))));
                        tmpTask.setDParamSet(cursorTasks.getInt(cursorTasks.getColumnIndex("dparamset")));
                        tmpTask.setPrice(cursorTasks.getDouble(cursorTasks.getColumnIndex("price")));
                        tmpTask.setPackDesc(nvl(cursorTasks.getString(cursorTasks.getColumnIndex("packdesc"))));
                        tmpTask.setPackSize(cursorTasks.getDouble(cursorTasks.getColumnIndex("packsize")));
                        tmpTask.setUnits(cursorTasks.getDouble(cursorTasks.getColumnIndex("units")));
                        tmpTask.setUseDefault(nvl(cursorTasks.getString(cursorTasks.getColumnIndex("usedefault"))));
                        tmpTask.setFactor(cursorTasks.getDouble(cursorTasks.getColumnIndex("factor")));
                        tmpTask.setFormula(nvl(cursorTasks.getString(cursorTasks.getColumnIndex("formula"))));
                        tmpTask.setFormat(nvl(cursorTasks.getString(cursorTasks.getColumnIndex("format"))));

                        // Saved values are looked up only when editing an existing document with a
                        // docid. A task with a saved row belongs to the document.
                        cursorTaskVal = null;
                        if (!newoperation && (docid.length() > 0)) {
                            cursorTaskVal = mDataBase.db.rawQuery("SELECT * FROM operations_doc_items WHERE itemid = ? AND docid = ?",
                                    new String[] { taskId, docid });
                        }

                        // A saved row replaces all editable values, including the price, and
                        // restores the calculated value that was stored with it.
                        if (cursorTaskVal != null && cursorTaskVal.moveToFirst()) {
                            tmpTask.setQty(cursorTaskVal.getDouble(cursorTaskVal.getColumnIndex("qty")));
                            tmpTask.setPrice(cursorTaskVal.getDouble(cursorTaskVal.getColumnIndex("price")));
                            tmpTask.setState(cursorTaskVal.getInt(cursorTaskVal.getColumnIndex("state")));
                            tmpTask.setDate(nvl(cursorTaskVal.getString(cursorTaskVal.getColumnIndex("date"))));
                            tmpTask.setTime(nvl(cursorTaskVal.getString(cursorTaskVal.getColumnIndex("time"))));
                            tmpTask.setNote(nvl(cursorTaskVal.getString(cursorTaskVal.getColumnIndex("note"))));
                            tmpTask.setNumVal(cursorTaskVal.getDouble(cursorTaskVal.getColumnIndex("numval1")));
                            tmpTask.setNumVal2(cursorTaskVal.getDouble(cursorTaskVal.getColumnIndex("numval2")));
                            tmpTask.setNumVal3(cursorTaskVal.getDouble(cursorTaskVal.getColumnIndex("numval3")));
                            tmpTask.setNumVal4(cursorTaskVal.getDouble(cursorTaskVal.getColumnIndex("numval4")));
                            tmpTask.setNumVal5(cursorTaskVal.getDouble(cursorTaskVal.getColumnIndex("numval5")));
                            tmpTask.setStrVal(nvl(cursorTaskVal.getString(cursorTaskVal.getColumnIndex("strval1"))));
                            tmpTask.setStrVal2(nvl(cursorTaskVal.getString(cursorTaskVal.getColumnIndex("strval2"))));
                            tmpTask.setStrVal3(nvl(cursorTaskVal.getString(cursorTaskVal.getColumnIndex("strval3"))));
                            tmpTask.setStrVal4(nvl(cursorTaskVal.getString(cursorTaskVal.getColumnIndex("strval4"))));
                            tmpTask.setStrVal5(nvl(cursorTaskVal.getString(cursorTaskVal.getColumnIndex("strval5"))));
                            tmpTask.setPrmCode(nvl(cursorTaskVal.getString(cursorTaskVal.getColumnIndex("prmcode"))));
                            tmpTask.setCalculatedValue(cursorTaskVal.getDouble(cursorTaskVal.getColumnIndex("calcvalue")));

                            // Only tasks with a saved row are in the document from the start. For
                            // these, the finish stage enables Proceed.
                            proceededtasks.add(tmpTask);
                        } else {
                            // Defaults: the customer's own ones from merchtasks_defval, else the
                            // def* columns of the task.
                            Cursor cursorDefVal = mDataBase.db.rawQuery("SELECT * FROM merchtasks_defval WHERE taskid = ? AND posid = ?",
                                    new String[] { taskId, nvl(posid) });
                            // Both cursors carry the same def* column names, so the same reads
                            // work on either one. cursorTasks already sits on the current task's
                            // row, so its own defaults are used when the customer has no defval
                            // row.
                            Cursor cursorDef = cursorDefVal.moveToFirst() ? cursorDefVal : cursorTasks;
                            tmpTask.setQty(cursorDef.getDouble(cursorDef.getColumnIndex("defquantity")));
                            tmpTask.setState(cursorDef.getInt(cursorDef.getColumnIndex("defstate")));
                            tmpTask.setDate(nvl(cursorDef.getString(cursorDef.getColumnIndex("deftaskdate"))));
                            tmpTask.setTime(nvl(cursorDef.getString(cursorDef.getColumnIndex("deftasktime"))));
                            tmpTask.setNote(nvl(cursorDef.getString(cursorDef.getColumnIndex("deftasknote"))));
                            tmpTask.setNumVal(cursorDef.getDouble(cursorDef.getColumnIndex("defnumval1")));
                            tmpTask.setNumVal2(cursorDef.getDouble(cursorDef.getColumnIndex("defnumval2")));
                            tmpTask.setNumVal3(cursorDef.getDouble(cursorDef.getColumnIndex("defnumval3")));
                            tmpTask.setNumVal4(cursorDef.getDouble(cursorDef.getColumnIndex("defnumval4")));
                            tmpTask.setNumVal5(cursorDef.getDouble(cursorDef.getColumnIndex("defnumval5")));
                            tmpTask.setStrVal(nvl(cursorDef.getString(cursorDef.getColumnIndex("defstrval1"))));
                            tmpTask.setStrVal2(nvl(cursorDef.getString(cursorDef.getColumnIndex("defstrval2"))));
                            tmpTask.setStrVal3(nvl(cursorDef.getString(cursorDef.getColumnIndex("defstrval3"))));
                            tmpTask.setStrVal4(nvl(cursorDef.getString(cursorDef.getColumnIndex("defstrval4"))));
                            tmpTask.setStrVal5(nvl(cursorDef.getString(cursorDef.getColumnIndex("defstrval5"))));
                            tmpTask.setPrmCode(nvl(cursorDef.getString(cursorDef.getColumnIndex("defprmcode"))));
                            // This branch opened cursorDefVal and closes it. cursorTaskVal is
                            // closed below, in both branches, whenever it was opened.
                            cursorDefVal.close();
                        }

                        // cursorTaskVal stays null for a new document, so there is nothing to
                        // close then.
                        if(cursorTaskVal != null) cursorTaskVal.close();

                        // A sent document locks every task: TaskActivity then disables Accept and
                        // Delete.
                        if(!newoperation && (docworkstate == 1)) tmpTask.setUseDefault("a");

                        // The row text is built once here from the loaded values. Later,
                        // processTask stores the object returned by TaskActivity as it is.
                        tmpTask.setValue(tmpTask.formValue(MerchOperationActivity.this));

                        fulltasks.add(tmpTask);

                    } while (cursorTasks.moveToNext());
                }
                // The task cursor is per category, so it is closed before the next category is
                // read.
                cursorTasks.close();
            } while (cursorCategory.moveToNext());
        }
        cursorCategory.close();

        //remove empty groups
        for(int i=fulltasks.size()-1;i>=0;i--) {
            // The loop runs from the end, so a removal does not shift entries that are still to be
            // checked. A category whose task query returned nothing would otherwise stay as an
            // empty header.
            if(fulltasks.get(i).getObjectType() == 0) {
                if(!haveChild(fulltasks.get(i))) {
                    fulltasks.remove(i);
                }
            }
        }

        // The first visible list takes every entry whose visible flag is already set. The starting
        // flag values come from TaskObject.
        displayedtasks.clear();
        for(int i=0;i<fulltasks.size();i++) {
            if(fulltasks.get(i).isVisible()) {
                displayedtasks.add(fulltasks.get(i));
            }
        }

        //formula of the operation
        oper_formula = "";
        // When no operation_types row matches, oper_formula stays empty and the document value
        // becomes the plain sum of the category values.
        cursorOper = mDataBase.db.rawQuery("SELECT formula FROM operation_types WHERE code = ?", new String[] { String.valueOf(opercode) });
        if (cursorOper.moveToFirst()) {
            oper_formula = nvl(cursorOper.getString(cursorOper.getColumnIndex("formula")));
        }
        cursorOper.close();

    }

    /**
     * Runs on the UI thread after the load, including after a failed load, so the screen gets an
     * adapter either way.
     */
    private void initMerchData_FinishStage() {

        sVisibleInitMerchDataFlag = false;

        // Proceed is enabled only for an editable document that already has saved tasks.
        if(!(!newoperation && (docworkstate == 1)) ) {
            // A locked document leaves Proceed disabled.
            if(proceededtasks.size() > 0) findViewById(R.id.btProceed).setEnabled(true);
        }

        // The adapter is first attached here. processTask and updateDisplayedValues cast
        // getAdapter(), so they rely on this having run.
        taskListView.setAdapter(new merchAdapter(this));

        // Computes the category values and the document value for the tasks already in the
        // document, so an opened document shows its totals at once.
        setSummaryInfo();

    }

    /**
     * Called only from the confirm dialog's Save button. onPreExecute sets the running flag
     * synchronously, so a second call cannot start a parallel save.
     */
    private void saveMerchData_StartStage() {
        sVisibleSaveMerchDataFlag = true;
        if(!sStartSaveMerchDataFlag) (new SaveMerchData()).execute();
    }

    /**
     * Runs on a background thread. For an existing document it deletes and then re-inserts all of
     * its rows. A new document gets a random UUID as its id. The category and document values were
     * computed on the UI thread by setSummaryInfo.
     */
    private void saveMerchData_AsyncStage() {

        //check possible fake GPS, then correct possible problem with DBMain.sAgentId
        if(SetupPreferencesActivity.getBlockFakeGPS(MerchOperationActivity.this) > 0) DeviceLocationManager.checkFakeGPS(this, false);
        // Runs before any insert, because the head row stores DBMain.sAgentId as merchid.
        mDataBase.correctAgentInfo();

        String hwid;
        // The formatters use the default locale and time zone. Date and time come from one Date,
        // so both parts describe the same moment.
        SimpleDateFormat sdf_d = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdf_t = new SimpleDateFormat("HH:mm:ss");
        Date currDate = new Date();
        // With no current location, both coordinates are written as 0.0.
        Location location = DeviceLocationManager.getCurrentLocation();

        // DBMain's creation statements for the three document tables run before any of those
        // tables is read or written.
        mDataBase.execSQL(DBMain.CREATE_TABLE_OPERATIONS_DOCHEAD);
        mDataBase.execSQL(DBMain.CREATE_TABLE_OPERATIONS_DOCITEMS);
        mDataBase.execSQL(DBMain.CREATE_TABLE_OPERATIONS_DOCITEMCATEGORIES);

        // Editing keeps the docid by removing the old head, items and item categories before
        // writing the current state under the same id.
        if(!newoperation && (this.docid != null) && (this.docid.length() > 0) ) {

            // All three deletes use the same docid, so the re-inserted rows below fully replace
            // the earlier state of the document.
            mDataBase.db.execSQL("DELETE FROM operations_doc_items WHERE docid = ?", new Object[] { this.docid });
            mDataBase.db.execSQL("DELETE FROM operations_doc_head WHERE docid = ?", new Object[] { this.docid });
            mDataBase.db.execSQL("DELETE FROM operations_doc_itemcategories WHERE docid = ?", new Object[] { this.docid });

        } else {

            // A new document, or an edit without a docid, gets a fresh UUID. It is stored in the
            // field, so the item and category inserts below use the same id.
            this.docid = UUID.randomUUID().toString();

        }

        hwid = (new DeviceID(MerchOperationActivity.this)).getDeviceID();

        // The head row always starts with workstate 0. Its calcvalue is whatever setSummaryInfo
        // last computed on the UI thread.
        mDataBase.db.execSQL("INSERT INTO operations_doc_head (docid,docdate,doctime,latitude,longitude,battery_level,workstate,oper_id,oper_code,oper_type,posid,hwid,merchid,routeid,notes,calcvalue) " +
                "VALUES (?,?,?,?,?,?,0,?,?,?,?,?,?,?,?,?)",
                new Object[] { docid,
                               sdf_d.format(currDate),
                               sdf_t.format(currDate),
                               location != null ? location.getLatitude() : 0.0,
                               location != null ? location.getLongitude() : 0.0,
                               BatteryInfo.getBatteryLevel(this),
                               nvl(operid),
                               opercode,
                               opertype,
                               nvl(posid),
                               nvl(hwid),
                               nvl(DBMain.sAgentId),
                               nvl(routeid),
                               nvl(docnote),
                               oper_calcvalue });

        TaskObject tmpTask;
        // One row per task of the document.
        for(int i=0;i<proceededtasks.size();i++) {
            // Each task of the document writes one item row with its current values and calculated
            // value. Tasks that are not in proceededtasks write nothing.
            tmpTask = proceededtasks.get(i);

            mDataBase.db.execSQL("INSERT INTO operations_doc_items (docid,itemid,itemcode,qty,price,state,date,time,note,numval1,numval2,numval3,numval4,numval5,strval1,strval2,strval3,strval4,strval5,prmcode,calcvalue) " +
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[] { docid,
                                   tmpTask.getId(),
                                   tmpTask.getCode(),
                                   tmpTask.getQty(),
                                   tmpTask.getPrice(),
                                   tmpTask.getState(),
                                   tmpTask.getDate(),
                                   tmpTask.getTime(),
                                   tmpTask.getNote(),
                                   tmpTask.getNumVal(),
                                   tmpTask.getNumVal2(),
                                   tmpTask.getNumVal3(),
                                   tmpTask.getNumVal4(),
                                   tmpTask.getNumVal5(),
                                   tmpTask.getStrVal(),
                                   tmpTask.getStrVal2(),
                                   tmpTask.getStrVal3(),
                                   tmpTask.getStrVal4(),
                                   tmpTask.getStrVal5(),
                                   tmpTask.getPrmCode(),
                                   tmpTask.getCalculatedValue() });
        }

        // One row per category that has tasks in the document, with its computed value.
        for(int i=0;i<fulltasks.size();i++) {
            tmpTask = fulltasks.get(i);
            // A category without document tasks writes no row, even though setSummaryInfo gave it
            // the value 0.
            if(tmpTask.getObjectType() == 0 && haveProceededChild(tmpTask)) {
                mDataBase.db.execSQL("INSERT INTO operations_doc_itemcategories (docid,categoryid,calcvalue) VALUES (?,?,?)",
                        new Object[] { docid, tmpTask.getId(), tmpTask.getCalculatedValue() });
            }
        }

        // The route point is marked processed only when the screen was opened from a route.
        if(routeid != null && routeid.length() > 0) {
            // Only this customer's point on that route is marked.
            mDataBase.db.execSQL("UPDATE dayroute_poses SET processed = 1 WHERE routeid = ? AND posid = ?", new Object[] { routeid, nvl(posid) });
        }

    }

    /**
     * Called after the background save whether or not it threw. After an error, shown through
     * log(), the activity stays open; otherwise it finishes with RESULT_OK.
     */
    private void saveMerchData_FinishStage() {

        // The progress dialog was already removed by onPostExecute before this runs.
        sVisibleSaveMerchDataFlag = false;

        // After a failure the screen stays open so the user can try again. The error dialog was
        // already posted from onProgressUpdate.
        if(sSaveMerchDataFailed) return;

        setResult(Activity.RESULT_OK, null);
        finish();

    }

    /**
     * Shows nothing for a null error, or once the activity is destroyed, because a dialog needs a
     * live window.
     */
    private void log(String message, String error) {
        if(error != null && !mDestroyed) {
            new AlertDialog.Builder(this)
                .setMessage(message + ":\n" + error)
                .setTitle(android.R.string.dialog_alert_title)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(true)
                .show();
        }
    }

    /**
     * Cursor columns may hold NULL, and TaskObject and TaskActivity trim every string field.
     */
    private static String nvl(String value) {
        return value == null ? "" : value;
    }

    /**
     * Categories only: a task (type 2) never has children. A category has a child when any entry
     * names its id as parent.
     */
    private boolean haveChild(TaskObject task) {
        boolean ret = false;
        // A task has an empty parent only if it is a category, so a non-category returns false at
        // once.
        if(task.getObjectType() != 0) return ret;
        for(int i=0;i<fulltasks.size();i++) {
            // Example: a category with id C and two tasks whose parent is C returns true at the
            // first of them.
            if(fulltasks.get(i).getParent().equals(task.getId())) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * A category belongs to the document when one of its tasks does.
     */
    private boolean haveProceededChild(TaskObject category) {
        // Used only while saving, to decide which categories get an item-category row.
        boolean ret = false;
        for(int i=0;i<proceededtasks.size();i++) {
            if(proceededtasks.get(i).getParent().equals(category.getId())) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Any change to a task goes through here: an accepted task becomes part of the document, a
     * deleted one is taken out of it again. The same object then replaces the old one in all lists.
     */
    private void processTask(TaskObject task, boolean accepted) {

        int i;

        // The old entry for the same id is removed first, so a task appears in proceededtasks at
        // most once.
        for(i=0;i<proceededtasks.size();i++) {
            // The loop stops at the first match, since this method never leaves more than one
            // entry with the same id.
            if(proceededtasks.get(i).getId().equals(task.getId())) {
                proceededtasks.remove(i);
                break;
            }
        }

        // Re-adding at the end changes the order of proceededtasks. That order is the order of the
        // saved item rows and of the values passed to the category formula.
        if(accepted) proceededtasks.add(task);

        // Any change enables Proceed, even a delete that leaves the document empty. onClick then
        // ignores Proceed while the list is empty.
        findViewById(R.id.btProceed).setEnabled(true);

        for(i=0;i<displayedtasks.size();i++) {
            if(displayedtasks.get(i).getId().equals(task.getId())) {
                // displayedtasks holds the same objects as fulltasks, so both lists need the new
                // object at the task's place. Otherwise the visible row and later filtering would
                // use different objects.
                displayedtasks.set(i, task);
                break;
            }
        }

        // After this, every list holds the returned object, and later filtering and summaries see
        // the edited values.
        for(i=0;i<fulltasks.size();i++) {
            if(fulltasks.get(i).getId().equals(task.getId())) {
                fulltasks.set(i, task);
                break;
            }
        }

        ((BaseAdapter)taskListView.getAdapter()).notifyDataSetChanged();

        setSummaryInfo();

    }

    /**
     * A linear search by id. The adapter calls it for every task row it draws, to pick the plain
     * or highlighted layout.
     */
    private boolean isProcessed(TaskObject task) {
        boolean ret = false;
        for(int i=0;i<proceededtasks.size();i++) {
            if(proceededtasks.get(i).getId().equals(task.getId())) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Computes each category's value from the calculated values of its tasks in the document with
     * the category's Lua formula, then the document value from the values and factors of the
     * categories in the document with the operation's formula. A blank formula leaves the plain
     * sum.
     */
    private void setSummaryInfo() {

        TaskObject tmpCategory;
        List<TaskObject> doccategories = new ArrayList<TaskObject>();

        // Example: a category whose document tasks have calculated values 2 and 3 and whose
        // formula is blank gets 5. With a formula, Lua receives the array {2, 3} instead. A
        // category with no document task gets 0 and stays out of the document value.
        for(int i=0;i<fulltasks.size();i++) {
            tmpCategory = fulltasks.get(i);
            if(tmpCategory.getObjectType() != 0) continue;

            List<Double> values = new ArrayList<Double>();
            for(int k=0;k<proceededtasks.size();k++) {
                if(proceededtasks.get(k).getParent().equals(tmpCategory.getId())) {
                    values.add(proceededtasks.get(k).getCalculatedValue());
                }
            }

            double[] calcvalues = new double[values.size()];
            double sum = 0;
            for(int k=0;k<values.size();k++) {
                calcvalues[k] = values.get(k);
                sum += calcvalues[k];
            }

            // A formula is run only when there are values. Otherwise the Lua call would get an
            // empty array and the category keeps the sum, 0 in that case.
            if(values.size() > 0 && tmpCategory.getFormula().trim().length() > 0) {
                tmpCategory.setCalculatedValue(LuaInterface.funcCalcArrayValues(tmpCategory.getFormula(), calcvalues));
            } else {
                tmpCategory.setCalculatedValue(sum);
            }

            if(values.size() > 0) doccategories.add(tmpCategory);
        }

        // The two arrays run in parallel: index i holds the value and the factor of the same
        // category, in fulltasks order.
        double[] categoryvalues = new double[doccategories.size()];
        double[] categoryfactors = new double[doccategories.size()];
        double sum = 0;
        for(int i=0;i<doccategories.size();i++) {
            categoryvalues[i] = doccategories.get(i).getCalculatedValue();
            categoryfactors[i] = doccategories.get(i).getFactor();
            sum += categoryvalues[i];
        }

        // Example: document categories with values 5 and 4 and no operation formula give 9, shown
        // as 9.00.
        if(doccategories.size() > 0 && oper_formula.trim().length() > 0) {
            oper_calcvalue = LuaInterface.funcCalcTwoArrayValues(oper_formula, categoryvalues, categoryfactors);
        } else {
            oper_calcvalue = sum;
        }

        ((TextView)findViewById(R.id.summary_info_value)).setText(String.format("%.2f", oper_calcvalue));

        ((BaseAdapter)taskListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * A category is visible only when at least one task in it passes the filter. A collapsed
     * category keeps counting its hidden tasks, so it stays visible.
     */
    private void setItemVisibility() {

        TaskObject tmp;

        // Only categories are visited here. The helper sets the visible flags of their tasks as a
        // side effect.
        for(int i=0;i<fulltasks.size();i++) {
            tmp = fulltasks.get(i);
            if(tmp.getObjectType() == 0) {
                // Example: with the filter milk and a collapsed category that has two matching
                // tasks, the helper returns 2. The category stays visible while both tasks are
                // hidden.
                int amount = filterItemByCriteria_inCategory(tmp.getId(), tmp.isCollapsed());
                if(amount > 0) {
                    tmp.setVisible(true);
                } else {
                    tmp.setVisible(false);
                }
            }
        }

    }

    /**
     * Returns how many tasks of the category match the filter. statein is the category's
     * collapsed state: matching tasks are hidden when it is true and shown when it is false.
     * Non-matching tasks are always hidden.
     */
    private int filterItemByCriteria_inCategory(String id, boolean statein) {

        int ret = 0;

        TaskObject tmp;
        boolean filtered;
        for(int i=0;i<fulltasks.size();i++) {
            tmp = fulltasks.get(i);
            if(tmp.getParent().equals(id)) {
                filtered = false;
                // contains is case-sensitive, so the lowercased description is compared with the
                // filter, which the watcher already lowercased. Both sides use the default locale.
                if(mCurTextFilter.length() > 0) {
                    if(tmp.getDesc().toLowerCase().contains(mCurTextFilter)) {
                        filtered = true;
                    }
                } else {
                    filtered = true;
                }

                if(filtered) {
                    ret ++;
                    // Example: statein false with an empty filter shows every task of the
                    // category, and statein true hides all of them while still counting them.
                    tmp.setVisible(!statein);
                } else {
                    tmp.setVisible(false);
                }
            }
        }
        return ret;
    }

    /**
     * Only reads the flags and never computes them, so it must run after setItemVisibility for the
     * list to match the current filter and collapse states.
     */
    private void updateDisplayedValues() {

        displayedtasks.clear();
        for(int i=0;i<fulltasks.size();i++) {
            if(fulltasks.get(i).isVisible()) {
                displayedtasks.add(fulltasks.get(i));
            }
        }

        ((BaseAdapter)taskListView.getAdapter()).notifyDataSetChanged();

    }

    /**
     * If any category is expanded, all are collapsed. Only when all are already collapsed are they
     * all expanded.
     */
    private void MinMaxGroups() {

        // Example: with three categories of which one is expanded, statefull becomes true and all
        // three collapse. The next press finds none expanded and expands all of them.
        boolean statefull = false;
        TaskObject tmp;
        for(int i=0;i<fulltasks.size();i++) {
            tmp = fulltasks.get(i);
            if(tmp.getObjectType() == 0) {
                if(tmp.isCollapsed() == false) {
                    statefull = true;
                }
            }
        }

        for(int i=0;i<fulltasks.size();i++) {
            tmp = fulltasks.get(i);
            if(tmp.getObjectType() == 0) {
                tmp.setCollapsed(statefull);
            }
        }

        // Visibility is recomputed before the list is rebuilt, because the collapsed states just
        // changed.
        setItemVisibility();
        updateDisplayedValues();

    }

    /**
     * The scan result comes back to onActivityResult under IntentIntegrator.REQUEST_CODE.
     */
    public void startBarCodeScanner() {
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.initiateScan();
    }

    /**
     * The current note is filled in before the dialog opens. It is read back only when Save is
     * pressed, so a cancelled dialog leaves docnote as it was.
     */
    private void ConfirmDialog() {

        //check possible fake GPS
        if(SetupPreferencesActivity.getBlockFakeGPS(MerchOperationActivity.this) > 0) DeviceLocationManager.checkFakeGPS(this, false);

        AlertDialog dialog;

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the builder attaches it as the dialog's content view.
        View layout = inflater.inflate(R.layout.operation_confirm, null);

        ((EditText)layout.findViewById(R.id.doc_note)).setText(docnote);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setCancelable(true);

        builder.setPositiveButton(getString(R.string.lb_save), new MerchOperationActivity.ConfirmOkOnClickListener(this));
        builder.setNegativeButton(getString(R.string.lb_cust_cancel), new MerchOperationActivity.ConfirmCancelOnClickListener(this));
        dialog = builder.create();
        if(dialog != null) dialog.show();

    }

    /**
     * Save button. It copies the note from the dialog's view into docnote before the save starts,
     * because the head insert reads docnote.
     */
    private class ConfirmOkOnClickListener implements DialogInterface.OnClickListener {
        private Context context = null;

        public ConfirmOkOnClickListener(Context context) {
            this.context = context;
        }

        public void onClick(DialogInterface dialog, int which) {
            docnote = ((EditText)((Dialog)dialog).findViewById(R.id.doc_note)).getText().toString();
            saveMerchData_StartStage();
        }
    }

    /**
     * Cancel button. Nothing happens beyond the dialog closing itself, so the screen and its edits
     * stay as they were.
     */
    private class ConfirmCancelOnClickListener implements DialogInterface.OnClickListener {
        private Context context = null;

        public ConfirmCancelOnClickListener(Context context) {
            this.context = context;
        }

        public void onClick(DialogInterface dialog, int whichButton) {

        }
    }

    /**
     * Managed dialog callback used by showDialog. An id other than the two keys returns null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        case DIALOG_DATALOADING_KEY:
            ProgressDialog progressDialog_d = new ProgressDialog(this);
            dialog = progressDialog_d;
            progressDialog_d.setMessage(getString(R.string.msg_dataLoading));
            progressDialog_d.setIndeterminate(true);
            progressDialog_d.setCancelable(false);
            break;
        case DIALOG_DATASAVING_KEY:
            ProgressDialog progressDialog_s = new ProgressDialog(this);
            dialog = progressDialog_s;
            progressDialog_s.setMessage(getString(R.string.msg_dataSaving));
            progressDialog_s.setIndeterminate(true);
            progressDialog_s.setCancelable(false);
            break;
        }

        return dialog;
    }

    /**
     * Runs the save off the UI thread. An exception is caught and flagged, and its message goes
     * through publishProgress, so the error dialog is built on the UI thread.
     */
    private class SaveMerchData extends AsyncTask<String, String, Void> {

        protected Void doInBackground(String... params) {

            try {

                saveMerchData_AsyncStage();

            } catch (Exception e) {

                sSaveMerchDataFailed = true;
                // The message and the exception text travel as the two progress strings that log
                // expects.
                publishProgress(getString(R.string.err_SaveOperationDataUnknownException), e.toString());

            }
            return null;
        }

        protected void onProgressUpdate(String... progress) {
            log(progress[0], progress[1]);
        }

        /**
         * onPreExecute runs on the UI thread inside execute(), so the running flag is set before
         * any later click can test it.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            sStartSaveMerchDataFlag = true;
            sSaveMerchDataFailed = false;
            if(sVisibleSaveMerchDataFlag)  showDialog(DIALOG_DATASAVING_KEY);
        }

        /**
         * After destroy, the task only tries to close the database. Otherwise it removes the
         * progress dialog and finishes the save, which may close the activity.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            sStartSaveMerchDataFlag = false;
            if (mDestroyed) { closeDBIfIdle(); return; }

            if(sVisibleSaveMerchDataFlag)  removeDialog(DIALOG_DATASAVING_KEY);

            saveMerchData_FinishStage();

        }
    }

    /**
     * Loads the task lists off the UI thread. Unlike the save, a failure sets no flag, and the
     * finish stage still shows whatever was loaded before the error.
     */
    private class InitMerchData extends AsyncTask<String, String, Void> {

        protected Void doInBackground(String... params) {

            try {

                initMerchData_AsyncStage();

            } catch (Exception e) {

                publishProgress(getString(R.string.err_InitOperationDataUnknownException), e.toString());

            }
            return null;
        }

        protected void onProgressUpdate(String... progress) {
            log(progress[0], progress[1]);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // While this flag is set, the adapter reports a single placeholder row.
            sStartInitMerchDataFlag = true;
            if(sVisibleInitMerchDataFlag)  showDialog(DIALOG_DATALOADING_KEY);
        }

        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            // Cleared before the finish stage, so the newly attached adapter draws the loaded rows
            // instead of the placeholder.
            sStartInitMerchDataFlag = false;
            if (mDestroyed) { closeDBIfIdle(); return; }

            if(sVisibleInitMerchDataFlag) removeDialog(DIALOG_DATALOADING_KEY);

            initMerchData_FinishStage();

        }
    }

    private class TaskListOnItemClickListener implements OnItemClickListener {

        private Context parentContext = null;
        TaskListOnItemClickListener(Context ctx) {
            parentContext = ctx;
        }

        /**
         * The position check skips the placeholder row that the adapter shows when displayedtasks
         * is empty.
         */
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            if(position < displayedtasks.size()) {
                if(displayedtasks.get(position).getObjectType() == 0) {
                    // A category row never opens TaskActivity. It only toggles its own collapsed
                    // state.
                    processGroupClick(parent, view, position, id);
                    return;
                }

                try {
                    Intent intent = new Intent(MerchOperationActivity.this, TaskActivity.class);
                    // The task travels as a Parcelable extra, so TaskActivity works on its own
                    // copy and the edited object returns through onActivityResult.
                    intent.putExtra("com.quanolin.android.mobilesop.task.TaskObject", displayedtasks.get(position));
                    startActivityForResult(intent, MSG_TASK);
                } catch (Exception e) {
                    DisplayErrorHandler.displayError(parentContext, e.toString());
                }
            }

        }

        /**
         * Toggles the stored collapsed state of the category in fulltasks and then recomputes
         * visibility for all categories.
         */
        private void processGroupClick(AdapterView<?> parent, View view, int position, long id) {

            // The entry's id and current state are read before any list is changed, because
            // updateDisplayedValues rebuilds displayedtasks afterwards.
            String categoryid = displayedtasks.get(position).getId();
            boolean compressState = displayedtasks.get(position).isCollapsed();
            for(int i=0;i<fulltasks.size();i++) {
                if(fulltasks.get(i).getId().equals(categoryid)) {
                    // The list entries are shared objects, so the write to the fulltasks entry
                    // also changes the displayed one. The loop stops at the first match.
                    fulltasks.get(i).setCollapsed(!compressState);
                    break;
                }
            }

            setItemVisibility();
            updateDisplayedValues();

        }

    }

    /**
     * Draws displayedtasks with three kinds of row: category headers with their calculated value
     * and expander icon, task rows in a plain or highlighted layout, and one placeholder row for
     * loading or an empty list.
     */
    private class merchAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Context mContext;

        public merchAdapter(Context ctx) {
            mContext = ctx;
            mInflater = LayoutInflater.from(ctx);
        }

        public int getCount() {
            // Never less than 1. For example, with an empty displayedtasks the count is 1, and
            // getView draws the empty-data row at position 0.
            return (sStartInitMerchDataFlag || (displayedtasks.size() == 0)) ? 1 : displayedtasks.size();
        }

        public Object getItem(int position) {
            return displayedtasks.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            try {

                // Any position outside displayedtasks, and every row while loading, falls through
                // to the placeholder branch.
                if(!sStartInitMerchDataFlag && (position < displayedtasks.size())) {
                    TaskObject task = displayedtasks.get(position);

                    if(task != null) {
                        if(task.getObjectType() == 0) {

                            if (convertView == null) {
                                // A recycled view is reused only when its root id shows it is the
                                // category layout. Otherwise a fresh category layout is inflated.
                                convertView = mInflater.inflate(R.layout.merch_operation_category_result, null);
                            } else {
                                if(convertView.getId() != R.id.merch_operation_category_result) {
                                    convertView = mInflater.inflate(R.layout.merch_operation_category_result, null);
                                }
                            }

                            ((TextView)convertView.findViewById(R.id.info_desc)).setText(task.getDesc());
                            ((TextView)convertView.findViewById(R.id.info_calc)).setText(String.format("%.2f", task.getCalculatedValue()));
                            // A collapsed category shows the maximized expander icon, and an
                            // expanded one shows the minimized icon.
                            if(task.isCollapsed()) {
                                ((ImageView)convertView.findViewById(R.id.stateImage)).setImageResource(R.drawable.expander_ic_maximized);
                            } else {
                                ((ImageView)convertView.findViewById(R.id.stateImage)).setImageResource(R.drawable.expander_ic_minimized);
                            }
                        } else {
                            // Tasks of this document use the highlighted layout. A recycled view is
                            // reused only when its root id matches the needed layout.
                            if (convertView == null) {
                                if(!isProcessed(task)) {
                                    convertView = mInflater.inflate(R.layout.merch_operation_result, null);
                                } else {
                                    convertView = mInflater.inflate(R.layout.merch_operation_result_highlited, null);
                                }
                            } else {
                                // The layout follows the task's current document state, so a task
                                // that was just accepted or deleted switches layout on the next
                                // redraw.
                                if(isProcessed(task)) {
                                    if(convertView.getId() != R.id.merch_operation_result_highlited) {
                                        convertView = mInflater.inflate(R.layout.merch_operation_result_highlited, null);
                                    }
                                } else {
                                    if(convertView.getId() != R.id.merch_operation_result) {
                                        convertView = mInflater.inflate(R.layout.merch_operation_result, null);
                                    }
                                }
                            }

                            ((TextView)convertView.findViewById(R.id.info_desc)).setGravity(Gravity.LEFT);
                            ((TextView)convertView.findViewById(R.id.info_value)).setVisibility(View.VISIBLE);
                            ((TextView)convertView.findViewById(R.id.info_desc)).setText(task.getDesc());
                            ((TextView)convertView.findViewById(R.id.info_value)).setText(task.getValue());
                        }
                    }

                } else {
                    // The placeholder shows centred empty-data text with the value field hidden.
                    if (convertView == null) {
                        convertView = mInflater.inflate(R.layout.merch_operation_result, null);
                    } else {
                        if(convertView.getId() != R.id.merch_operation_result) {
                            convertView = mInflater.inflate(R.layout.merch_operation_result, null);
                        }
                    }

                    ((TextView)convertView.findViewById(R.id.info_desc)).setGravity(Gravity.CENTER_HORIZONTAL);
                    ((TextView)convertView.findViewById(R.id.info_desc)).setText(getString(R.string.lb_empty_data));
                    ((TextView)convertView.findViewById(R.id.info_value)).setVisibility(View.GONE);
                }

            } catch(Exception excpFillTemplate) {

                // Any exception while filling a row falls back to the same placeholder, so this
                // method does not return a null view.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.merch_operation_result, null);
                } else {
                    if(convertView.getId() != R.id.merch_operation_result) {
                        convertView = mInflater.inflate(R.layout.merch_operation_result, null);
                    }
                }

                ((TextView)convertView.findViewById(R.id.info_desc)).setGravity(Gravity.CENTER_HORIZONTAL);
                ((TextView)convertView.findViewById(R.id.info_desc)).setText(getString(R.string.lb_empty_data));
                ((TextView)convertView.findViewById(R.id.info_value)).setVisibility(View.GONE);
            }

            return convertView;
        }

    }

    /**
     * Handles the Yes button of the cancel dialog: the user confirms the cancel, the edits are
     * dropped and the screen closes.
     */
    private final class SaveOnClickListener implements DialogInterface.OnClickListener {
        public SaveOnClickListener() {
        }

        public void onClick(DialogInterface dialog, int whichButton) {
            cancelMerchData();
        }
    }

    /**
     * Handles the No button of the cancel dialog. The screen stays open with its edits.
     */
    private final class CancelOnClickListener implements DialogInterface.OnClickListener {
        public CancelOnClickListener() {
        }

        public void onClick(DialogInterface dialog, int whichButton) {

        }
    }

    private class searchTextWatcher implements TextWatcher {

        public searchTextWatcher() {
        }

        public void afterTextChanged(Editable s) {

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Lowercased so it compares with the lowercased descriptions in
            // filterItemByCriteria_inCategory.
            mCurTextFilter = s.toString().toLowerCase();
            // Runs on every keystroke, and on each setText from the clear button or a scan,
            // recomputing the visibility flags and the displayed list.
            setItemVisibility();
            updateDisplayedValues();
        }

    }

}
