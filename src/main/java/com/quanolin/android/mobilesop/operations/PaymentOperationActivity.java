/*
 * Runs the screen where a customer payment is entered: the amount received, an optional link to
 * one of the customer's open balance documents, a note and attached photo files, all written to
 * the local database through DBMain. onCreate reads the route, point-of-sale and document
 * identifiers from the launching Intent and opens the database. It then starts InitPaymentData,
 * which reads any saved document header, the customer's debt and overdue totals and the saved file
 * list on a worker thread, before its finish stage fills the views. Edits arrive through the
 * number dialog and through onActivityResult from the balance and photo screens; each one sets
 * datachanged and enables Proceed. Proceed opens a confirm dialog whose OK runs SavePaymentData,
 * which rewrites the document rows and finishes with RESULT_OK. Both tasks share the database
 * connection, which is closed only once the activity is destroyed and neither task is running.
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
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.quanolin.android.mobilesop.R;
import com.quanolin.android.mobilesop.customer_info.CustomersBalanceActivity;
import com.quanolin.android.mobilesop.db.DBMain;
import com.quanolin.android.mobilesop.dialogs.enterNumber;
import com.quanolin.android.mobilesop.preferences.SetupPreferencesActivity;
import com.quanolin.android.mobilesop.utils.AppLocale;
import com.quanolin.android.mobilesop.utils.BatteryInfo;
import com.quanolin.android.mobilesop.utils.DeviceID;
import com.quanolin.android.mobilesop.utils.DeviceLocationManager;
import com.quanolin.android.mobilesop.utils.DisplayErrorHandler;
import com.quanolin.android.mobilesop.utils.NumberRound;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Implements View.OnClickListener so that one onClick method handles every button and tappable row
 * registered in onCreate.
 */
public class PaymentOperationActivity extends Activity implements View.OnClickListener {

    private TextView centerTitleText = null;
    private TextView leftTitleText = null;
    private TextView rightTitleText = null;

    /**
     * Opened in onCreate and used by both background tasks; closeDBIfIdle is the only place that
     * closes it.
     */
    private DBMain mDataBase = null;

    /**
     * Ids for the managed progress dialogs built in onCreateDialog; each one is shown in its
     * task's onPreExecute and removed in its onPostExecute.
     */
    private static final int DIALOG_DATALOADING_KEY = 0;
    private static final int DIALOG_DATASAVING_KEY = 1;

    /**
     * The Start flags record that a task is running, which both blocks a second execute and stops
     * closeDBIfIdle from closing the database under it; the Visible flags ask the task to show and
     * later remove its progress dialog.
     */
    private boolean sStartInitPaymentDataFlag = false;
    private boolean sVisibleInitPaymentDataFlag = false;
    private boolean sStartSavePaymentDataFlag = false;
    /**
     * Set in onDestroy; the task completions check it so that they neither touch views nor finish
     * an activity that is already destroyed.
     */
    private boolean mDestroyed = false;
    private boolean sVisibleSavePaymentDataFlag = false;


    /**
     * Request codes for startActivityForResult, matched in onActivityResult: 1 for the
     * balance-document picker, 2 for the photo files screen.
     */
    private static final int MSG_REF_DOC = 1;
    private static final int MSG_EXT_PHOTO = 2;

    // **************************************************************************************************
    // Диалог Ввод числа
    static final int DIALOG_ENTER_NUMBER_ID = 10;
    /**
     * Field initializers run in textual order, so both listeners exist before dlgEnterNumber is
     * constructed with them; moving these two lines below it would pass nulls.
     */
    private final EnterNumberOkOnClickListener enterNumberOkListener = new EnterNumberOkOnClickListener(this);
    private final EnterNumberCancelOnClickListener enterNumberCancelListener = new EnterNumberCancelOnClickListener(this);
    private final enterNumber dlgEnterNumber = new enterNumber(this, enterNumberOkListener, enterNumberCancelListener);

    /**
     * Filled from Intent extras in onCreate; posid selects the customer's poses_balance rows, and
     * routeid, when non-empty, marks the route stop as processed on save.
     */
    private String posid = "";
    private String postitle = "";
    private String routeid = "";

    private int opercode = 0;
    private int opertype = 0;
    private String operid = "";
    private String opername = "";

    private String docid = "";
    private String docnote = "";
    /**
     * A document is read-only when it is an existing one (newoperation false) with docworkstate 1;
     * every editing path checks (newoperation || docworkstate != 1) before it accepts input.
     */
    private int docworkstate = 0;
    private boolean newoperation = true;
    /**
     * Becomes true on any accepted edit; Proceed does nothing while it is false, and the cancel
     * paths skip confirmation when it is false and no files are attached.
     */
    private boolean datachanged = false;

    /**
     * Attached files: passed to ExtPhotoFilesActivity, replaced by its result, loaded from
     * operations_doc_extfiles for saved documents, and written back as one row each on save.
     */
    private ArrayList<ExtFileInfo> extfiles = new ArrayList<ExtFileInfo>();

    /**
     * Amount received, shown with two decimals; a zero or negative amount leaves the payment box
     * empty.
     */
    private double payment_received = 0;
    /**
     * balanceid of the referenced poses_balance row, stored as custrefstr; an empty value means no
     * reference and shows the select prompt instead of a caption and details.
     */
    private String payment_docref = "";
    private String payment_docref_caption = "";
    private String payment_docref_details = "";

    /**
     * Recomputed from poses_balance by initPaymentData_AsyncStage and shown by setSummaryInfo.
     */
    private double debt = 0;
    private double overdue = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The custom title feature must be requested before setContentView, and its layout can
        // only be set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.payment_operation);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.payment_operation_title);


        centerTitleText = (TextView) findViewById(R.id.title_center);
        leftTitleText = (TextView) findViewById(R.id.title_left);
        rightTitleText = (TextView) findViewById(R.id.title_right);

        findViewById(R.id.btProceed).setOnClickListener(this);
        // Proceed starts disabled and is enabled only once an edit sets datachanged.
        findViewById(R.id.btProceed).setEnabled(false);
        findViewById(R.id.btCancel).setOnClickListener(this);
        findViewById(R.id.btExtPhoto).setOnClickListener(this);

        findViewById(R.id.payment_box).setOnClickListener(this);
        findViewById(R.id.btEnterPayment).setOnClickListener(this);


        findViewById(R.id.docref_row_0).setOnClickListener(this);
        findViewById(R.id.docref_row_1).setOnClickListener(this);


        // получить соединение с базой данных
        mDataBase = new DBMain(this);
        mDataBase.openDB();

        // получаем параметры и настраиваем интерфейс на их основе
        Intent data = getIntent();
        routeid = data.getStringExtra("routeid");
        posid = data.getStringExtra("posid");
        postitle = data.getStringExtra("postitle");

        // If the caller omits these extras, opertype defaults to 1 and newoperation to true.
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

        // Cleared before loading, so values read from the database do not count as edits.
        datachanged = false;

        // заполняем табличную часть и сумму из БД
        initPaymentData_StartStage();

        // Проверяем доступность программ подделки координат
        if (SetupPreferencesActivity.getBlockFakeGPS(this) > 0) {
            // Runs only when the preference value is above zero; the save paths call the same
            // check with false as the second argument.
            DeviceLocationManager.checkFakeGPS(this, true);
        }

    }


    /**
     * *************************************************************************************************
     * OnStart
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * *************************************************************************************************
     * OnResume
     */
    @Override
    public void onResume() {
        super.onResume();

        // Проверяем текущую локаль
        AppLocale.checkLocale(this);

    }

    /**
     * *************************************************************************************************
     * OnDestroy
     */
    @Override
    protected void onDestroy() {
        // The activity is marked destroyed before the close attempt, so a task that is still
        // running does the close itself in onPostExecute when it ends.
        mDestroyed = true;
        closeDBIfIdle();
        super.onDestroy();
    }

    /**
     * Closes the database only when the activity is destroyed, a database exists, and neither task
     * is running. Both onDestroy and each task's onPostExecute call it after destruction, so
     * whichever of them comes last performs the close.
     */
    private void closeDBIfIdle() {
        if (mDestroyed && mDataBase != null && !sStartInitPaymentDataFlag && !sStartSavePaymentDataFlag) {
            mDataBase.closeDB();
        }
    }

    /**
     * Dispatch onClick() to the appropriate ...() function for each button
     * Отправить onClick () для соответствующей ... () функции для каждой кнопки
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btProceed:
                // Without changes, Proceed does nothing even if the button is enabled.
                if (datachanged == true) {
                    ConfirmDialog();
                }
                break;
            case R.id.btCancel:
                // Because && binds tighter than ||, this cancels at once when the document is
                // read-only, or when nothing changed and no files are attached; in every other
                // case the user is asked to confirm discarding.
                if (((newoperation != true) && (docworkstate == 1)) || (datachanged != true) && (extfiles.size() <= 0)) {
                    cancelPaymentData();
                } else {
                    showCancelDialog();
                }
                break;
            case R.id.btExtPhoto:
                StartExtPhotoFiles();
                break;
            case R.id.btEnterPayment:
            case R.id.payment_box:

                // Amount entry is ignored for read-only documents; the button and the box itself
                // open the same dialog.
                if ((newoperation == true) || (docworkstate != 1)) {
                    showMoneyReceipt();
                }

                break;
            case R.id.docref_row_0:
            case R.id.docref_row_1:
                // вывод списка долгов
                if ((newoperation == true) || (docworkstate != 1)) {
                    // The picker result is handled under MSG_REF_DOC in onActivityResult.
                    selectRefDocets();
                }
                break;

            default:
                break;
        }
    }


    // Нажатие на кнопку НАЗАД на устройстве
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Only the first Back event is handled, so auto-repeat cannot open several dialogs; the
        // event is consumed and follows the same rule as btCancel.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if (((newoperation != true) && (docworkstate == 1)) || (datachanged != true) && (extfiles.size() <= 0)) {
                cancelPaymentData();
            } else {
                showCancelDialog();
            }
        } else {
            // Every other key keeps the default Activity behaviour.
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.operationactivity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // super is called first, but the method returns true only for the photo item; any other id
        // is reported as not handled.
        super.onOptionsItemSelected(item);
        boolean result = true;
        switch (item.getItemId()) {

            case R.id.menu_ext_photo: {
                StartExtPhotoFiles();
                break;
            }
            default: {
                result = false;
                break;
            }
        }
        return result;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The photo screen returns the full list, so it replaces extfiles instead of adding to it.
        if ((requestCode == MSG_EXT_PHOTO) && (resultCode == RESULT_OK)) {
            try {
                ArrayList<ExtFileInfo> tmpextfiles;
                tmpextfiles = data.getParcelableArrayListExtra("com.quanolin.android.mobilesop.operations.ExtFileInfo");
                extfiles.clear();
                for (int i = 0; i < tmpextfiles.size(); i++) {
                    extfiles.add(tmpextfiles.get(i));
                }
                datachanged = true;
                // Proceed is enabled only for editable documents; a read-only one still cancels
                // without asking, because the first part of the cancel condition holds.
                if ((newoperation == true) || (docworkstate != 1)) {
                    findViewById(R.id.btProceed).setEnabled(true);
                }
                return;
            } catch (Exception e) {
                DisplayErrorHandler.displayError(this, e.toString());
            }
        } else if ((requestCode == MSG_REF_DOC) && (resultCode == RESULT_OK)) {
            // Picker results are dropped entirely for read-only documents.
            if ((newoperation == true) || (docworkstate != 1)) {
                try {
                    payment_docref = data.getStringExtra("payment_docref_id");
                    payment_docref_caption = data.getStringExtra("payment_docref_caption");
                    payment_docref_details = data.getStringExtra("payment_docref_details");
                    datachanged = true;
                    findViewById(R.id.btProceed).setEnabled(true);
                    // An empty id means the reference was cleared; the second row then shows the
                    // centred select prompt instead of document details.
                    if ("".equals(payment_docref)) {
                        ((TextView) findViewById(R.id.docref_row_0)).setText("");
                        ((TextView) findViewById(R.id.docref_row_1)).setGravity(Gravity.CENTER_HORIZONTAL);
                        ((TextView) findViewById(R.id.docref_row_1)).setText(getString(R.string.lb_payment_reference_select));
                    } else {
                        ((TextView) findViewById(R.id.docref_row_0)).setText(payment_docref_caption);
                        ((TextView) findViewById(R.id.docref_row_1)).setGravity(Gravity.LEFT);
                        ((TextView) findViewById(R.id.docref_row_1)).setText(payment_docref_details);
                    }
                } catch (Exception e) {
                    DisplayErrorHandler.displayError(this, e.toString());
                }
            }
        }
    }


    // отображение диалога отмены документа
    private void showCancelDialog() {
        // The dialog cannot be cancelled, so the user must choose: the positive button
        // (SaveOnClickListener) discards the document and closes, and the negative button returns
        // to editing.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.lb_cancel_data_title);
        builder.setMessage(R.string.lb_cancel_data_message);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.lb_yes), new SaveOnClickListener());
        builder.setNegativeButton(getString(R.string.lb_no), new CancelOnClickListener());
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    // Отмена и закрытие документа
    private void cancelPaymentData() {
        // No result Intent is returned; the caller sees only RESULT_CANCELED.
        setResult(RESULT_CANCELED, null);
        finish();
    }

    // инициализация табличного раздела платежа
    private void initPaymentData_StartStage() {
        // The visible flag is set before execute so that onPreExecute shows the loading dialog; if
        // a load is already running, none is started.
        sVisibleInitPaymentDataFlag = true;
        if (!sStartInitPaymentDataFlag) {
            new InitPaymentData().execute();
        }
    }

    /**
     * Runs on the AsyncTask worker thread, so it only fills fields; initPaymentData_FinishStage
     * updates the views later on the UI thread. Any exception thrown here is caught in
     * doInBackground.
     */
    private void initPaymentData_AsyncStage() {

        // A blank docid means a new document with nothing saved yet; otherwise the saved amount
        // and reference come from the first matching header row.
        if (!"".equals(docid.trim())) {
            Cursor cursorPayment = mDataBase.querySQL("SELECT * FROM operations_doc_head WHERE docid = '" + sqlText(docid) + "'");
            if (cursorPayment.moveToFirst()) {
                payment_received = cursorPayment.getDouble(cursorPayment.getColumnIndex("received"));
                payment_docref = cursorPayment.getString(cursorPayment.getColumnIndex("custrefstr"));
            }
            cursorPayment.close();
        }

        // Reset before summing, so a repeated run does not add onto the earlier totals.
        debt = 0;
        overdue = 0;
        // SQLite sets overduehighlite to 1 when pmtdue is before today's date and to 0 otherwise,
        // so overdue is always a part of debt.
        Cursor mCustBalanceCur = mDataBase.querySQL("SELECT balanceid, posid, docnumber, doctype, date, pmtdue, highlite, received, total, notes, CASE WHEN pmtdue < date('now') THEN 1 ELSE 0 END as overduehighlite FROM poses_balance WHERE posid = '" + sqlText(posid) + "' ORDER BY date ASC");
        if (mCustBalanceCur.moveToFirst()) {
            do {
                // Each row adds its outstanding amount, total minus received. Example: rows (total
                // 100, received 30, past due) and (total 50, received 0, not yet due) give debt 70
                // + 50 = 120 and overdue 70.
                debt += (mCustBalanceCur.getDouble(mCustBalanceCur.getColumnIndex("total")) - mCustBalanceCur.getDouble(mCustBalanceCur.getColumnIndex("received")));
                if (mCustBalanceCur.getInt(mCustBalanceCur.getColumnIndex("overduehighlite")) > 0) {
                    overdue += (mCustBalanceCur.getDouble(mCustBalanceCur.getColumnIndex("total")) - mCustBalanceCur.getDouble(mCustBalanceCur.getColumnIndex("received")));
                }

                // For the referenced row, the caption and details are built from the cursor's
                // current row by CustomersBalanceActivity helpers; with no match, the previous
                // values stay.
                if (mCustBalanceCur.getString(mCustBalanceCur.getColumnIndex("balanceid")).trim().equals(payment_docref.trim())) {
                    payment_docref_caption = CustomersBalanceActivity.constructDocCaption(this, mCustBalanceCur);
                    payment_docref_details = CustomersBalanceActivity.constructDocDetails(this, mCustBalanceCur);
                }

            } while (mCustBalanceCur.moveToNext());

        }
        mCustBalanceCur.close();

        // Saved file rows are loaded only for existing documents and are appended to extfiles, not
        // swapped in.
        if ((newoperation != true) && (docid.length() > 0)) {
            // догружаем список дополнительных файлов для этой операции и формы
            Cursor cursorExtFiles = mDataBase.querySQL("SELECT * FROM operations_doc_extfiles WHERE docid = '" + sqlText(docid) + "' ");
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
     * Runs on the UI thread after the load, even if the load threw, so the views show whatever was
     * read.
     */
    private void initPaymentData_FinishStage() {
        sVisibleInitPaymentDataFlag = false;

        // Proceed is enabled here only when datachanged is already true and the document is
        // editable; a freshly loaded document leaves it disabled.
        if ((newoperation == true) || (docworkstate != 1)) {
            if (datachanged == true) {
                findViewById(R.id.btProceed).setEnabled(true);
            }
        }

        // String.format uses the default locale, so the decimal separator follows device settings;
        // 1234.5 shows as 1234.50 where the separator is a dot.
        if (payment_received > 0) {
            ((TextView) findViewById(R.id.payment_box)).setText(String.format("%.2f", payment_received));
        } else {
            ((TextView) findViewById(R.id.payment_box)).setText("");
        }

        if ("".equals(payment_docref)) {
            ((TextView) findViewById(R.id.docref_row_0)).setText("");
            ((TextView) findViewById(R.id.docref_row_1)).setGravity(Gravity.CENTER_HORIZONTAL);
            ((TextView) findViewById(R.id.docref_row_1)).setText(getString(R.string.lb_payment_reference_select));
        } else {
            ((TextView) findViewById(R.id.docref_row_0)).setText(payment_docref_caption);
            ((TextView) findViewById(R.id.docref_row_1)).setGravity(Gravity.LEFT);
            ((TextView) findViewById(R.id.docref_row_1)).setText(payment_docref_details);
        }


        // отображаем информацию о табличной части документа
        setSummaryInfo();

    }

    // отображение финальной информации по ТЧ
    private void setSummaryInfo() {
        // Builds the received-amount line and the debt/overdue line, all with two decimals; it
        // runs after loading and after each amount edit.
        StringBuffer sbTotal = new StringBuffer();
        // общая сумма документа

        sbTotal.append(getString(R.string.lb_summary_payment_received)).append(" ");
        sbTotal.append(String.format("%.2f", payment_received)).append(" ");
        ((TextView) findViewById(R.id.summary_info_title)).setText(sbTotal.toString());

        ((TextView) findViewById(R.id.cust_balance_summary)).setText(getString(R.string.lb_balance_debt) + " " + String.format("%.2f", debt) + "; " + getString(R.string.lb_balance_overdue) + " " + String.format("%.2f", overdue));

    }


    // сохранение данных операции
    private void savePaymentData_StartStage() {
        // Same pattern as loading: the dialog flag is set first, and no second save starts while
        // one is running.
        sVisibleSavePaymentDataFlag = true;
        if (!sStartSavePaymentDataFlag) {
            new SavePaymentData().execute();
        }
    }

    /**
     * Runs on the worker thread; SavePaymentData.doInBackground catches any exception, keeps the
     * screen open and shows the error.
     */
    private void savePaymentData_AsyncStage() {

        if (SetupPreferencesActivity.getBlockFakeGPS(this) > 0) {
            DeviceLocationManager.checkFakeGPS(this, false);
        }

        mDataBase.correctAgentInfo();

        // Tables are created when missing so the DELETE and INSERT below do not fail on a fresh
        // database; the head table also has a calcvalue column, which the INSERT leaves unset.
        mDataBase.execSQL("CREATE TABLE IF NOT EXISTS operations_doc_head (docid TEXT,central_docid TEXT,workstate SMALLINT NOT NULL,oper_id TEXT,oper_code INTEGER,oper_type INTEGER,posid TEXT,docdate DATE DEFAULT (CURRENT_DATE),doctime TIME DEFAULT (CURRENT_TIME),latitude FLOAT,longitude FLOAT,battery_level INTEGER,hwid TEXT,merchid TEXT,routeid TEXT,total FLOAT,vat FLOAT,discount FLOAT,received FLOAT,paytype INTEGER,paymentdate DATE,total2 FLOAT,vat2 FLOAT,discount2 FLOAT,received2 FLOAT,paytype2 INTEGER,paymentdate2 DATE,total3 FLOAT,vat3 FLOAT,discount3 FLOAT,received3 FLOAT,paytype3 INTEGER,paymentdate3 DATE,custrefstr TEXT,notes TEXT,calcvalue FLOAT);");
        mDataBase.execSQL("CREATE TABLE IF NOT EXISTS operations_doc_extfiles (docid TEXT,filename TEXT,workstate SMALLINT NOT NULL);");

        // Saving an existing document deletes its header and file rows and reinserts them under
        // the same docid, while a new document gets a random UUID; without the delete, each save
        // would add a duplicate header.
        if ((newoperation != true) && ((docid != null) && (docid.length() > 0))) {
            mDataBase.execSQL("DELETE FROM operations_doc_head WHERE docid = '" + sqlText(docid) + "'");
            mDataBase.execSQL("DELETE FROM operations_doc_extfiles WHERE docid = '" + sqlText(docid) + "'");
        } else {
            docid = UUID.randomUUID().toString();
        }


        String hwid = new DeviceID(this).getDeviceID();

        // Форматируем и вставляем дату
        SimpleDateFormat sdf_d = new SimpleDateFormat("yyyy-MM-dd");
        // Date and time are written as year-month-day and 24-hour hours:minutes:seconds, both from
        // the same Date, so they describe one instant in the device time zone.
        SimpleDateFormat sdf_t = new SimpleDateFormat("HH:mm:ss");
        Date currDate = new Date();
        // Получаем координаты
        Location location = null;
        // With no location available, latitude and longitude are stored as 0.0.
        location = DeviceLocationManager.getCurrentLocation();
        StringBuilder query = new StringBuilder();
        query.append("INSERT INTO ").append("operations_doc_head");
        query.append(" (");
        // The VALUES list below must follow this column order exactly: 34 columns, each value
        // followed by a comma except notes. A new column needs its value added at the same
        // position.
        query.append("docid,docdate,doctime,latitude,longitude,battery_level,workstate,oper_id,oper_code,oper_type,posid,hwid,merchid,routeid,total,vat,discount,received,paytype,paymentdate,total2,vat2,discount2,received2,paytype2,paymentdate2,total3,vat3,discount3,received3,paytype3,paymentdate3,custrefstr,notes");
        query.append(")");
        query.append(" VALUES (");
        query.append("'").append(sqlText(docid)).append("'").append(",");
        query.append("'").append(sdf_d.format(currDate)).append("'").append(",");
        query.append("'").append(sdf_t.format(currDate)).append("'").append(",");
        // Numbers are appended unquoted through Java string conversion; text values are
        // single-quoted and passed through sqlText.
        query.append("").append("" + (location != null ? location.getLatitude() : 0.00)).append("").append(",");
        query.append("").append("" + (location != null ? location.getLongitude() : 0.00)).append("").append(",");
        query.append("").append("" + BatteryInfo.getBatteryLevel(PaymentOperationActivity.this)).append("").append(",");
        // workstate is written as 0. Only received and custrefstr carry the payment; the other
        // amount, type and date slots get 0 or empty strings.
        query.append("").append("0").append("").append(",");
        query.append("").append("'" + sqlText(operid) + "'").append("").append(",");
        query.append("").append("" + opercode).append("").append(",");
        query.append("").append("" + opertype).append("").append(",");
        query.append("").append("'" + sqlText(posid) + "'").append("").append(",");
        query.append("").append("'" + sqlText(hwid) + "'").append("").append(",");
        // merchid takes DBMain.sAgentId, read after correctAgentInfo was called above.
        query.append("").append("'" + sqlText(DBMain.sAgentId) + "'").append("").append(",");
        query.append("").append("'" + sqlText(routeid) + "'").append("").append(",");
        query.append("").append("" + 0).append("").append(",");
        query.append("").append("" + 0).append("").append(",");
        query.append("").append("" + 0).append("").append(",");
        query.append("").append("" + payment_received).append("").append(",");
        query.append("").append("0").append("").append(",");
        query.append("").append("'" + "" + "'").append("").append(",");
        query.append("").append("" + 0).append("").append(",");
        query.append("").append("" + 0).append("").append(",");
        query.append("").append("" + 0).append("").append(",");
        query.append("").append("" + 0).append("").append(",");
        query.append("").append("0").append("").append(",");
        query.append("").append("'" + "" + "'").append("").append(",");
        query.append("").append("" + 0).append("").append(",");
        query.append("").append("" + 0).append("").append(",");
        query.append("").append("" + 0).append("").append(",");
        query.append("").append("" + 0).append("").append(",");
        query.append("").append("0").append("").append(",");
        query.append("").append("'" + "" + "'").append("").append(",");
        query.append("'").append(sqlText(payment_docref)).append("'").append(",");
        // апострофы в примечании экранируются для SQL
        query.append("'").append(docnote.replace("'", "''")).append("'");
        query.append(")");
        mDataBase.execSQL(query.toString());

        // записываем список дополнительных файлов к операции
        for (int i = 0; i < extfiles.size(); i++) {
            ExtFileInfo file_info = extfiles.get(i);
            String row_docid = docid;
            String row_filename = file_info.getFilePath();
            String row_workstate = String.valueOf(file_info.getFileState());
            mDataBase.execSQL("INSERT INTO operations_doc_extfiles (docid,filename,workstate)" + " VALUES ('" + sqlText(row_docid) + "','" + sqlText(row_filename) + "'," + row_workstate + ")");
        }

        // Пометить маршрут или часть, к которому (ой) относится данная операция.
        if (routeid.length() > 0) {
            String row_routeid = routeid;
            String row_posid = posid;
            mDataBase.execSQL("UPDATE dayroute_poses SET processed = 1 WHERE routeid = '" + sqlText(row_routeid) + "'  AND posid = '" + sqlText(row_posid) + "' ");
        }

    }

    // экранирование апострофов в строковом значении для SQL
    private static String sqlText(String value) {
        // Doubles each apostrophe so the value fits inside a single-quoted SQL literal, e.g. it's
        // becomes it''s. String.valueOf turns a null into the text null rather than throwing.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Returns RESULT_OK without data; reached only after a save that did not throw.
     */
    private void savePaymentData_FinishStage() {
        sVisibleSavePaymentDataFlag = false;
        setResult(RESULT_OK, null);
        finish();
    }

    // Асинхронный вывод
    private void log(String msg, String error) {
        // Show diagnostics
        if (error != null && !mDestroyed) {
            new AlertDialog.Builder(this).setMessage(msg + ":\n" + error).setTitle(android.R.string.dialog_alert_title).setPositiveButton(android.R.string.ok, null).setCancelable(true).show();
        }
    }

    // ДА - отмена документа
    private final class SaveOnClickListener implements DialogInterface.OnClickListener {
        public SaveOnClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Отмена и закрытие документа
            cancelPaymentData();
        }
    }

    // НЕТ - продолжение редактирования документа
    private final class CancelOnClickListener implements DialogInterface.OnClickListener {
        public CancelOnClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // ничего не делаем
            ;
        }
    }


    /**
     * Shows the note editor filled with the current note; the note is read back only when the
     * positive button is pressed, so cancelling drops any note edits.
     */
    private void ConfirmDialog() {
        // Проверяем доступность программ подделки координат
        if (SetupPreferencesActivity.getBlockFakeGPS(this) > 0) {
            DeviceLocationManager.checkFakeGPS(this, false);
        }
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = li.inflate(R.layout.operation_confirm, null);

        EditText editText = (EditText) view.findViewById(R.id.doc_note);
        editText.setText(docnote);


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.lb_save), new ConfirmOkOnClickListener(this));
        builder.setNegativeButton(getString(R.string.lb_cust_cancel), new ConfirmCancelOnClickListener(this));
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    // Вывод меню редактирования доп файлов к операции
    private void StartExtPhotoFiles() {
        // The current list and docworkstate are passed so the photo screen starts from what is
        // attached; its result comes back under MSG_EXT_PHOTO.
        try {
            Intent extPhotoActivity = new Intent(this, ExtPhotoFilesActivity.class);
            extPhotoActivity.putParcelableArrayListExtra("com.quanolin.android.mobilesop.operations.ExtFileInfo", extfiles);
            extPhotoActivity.putExtra("docworkstate", docworkstate);
            startActivityForResult(extPhotoActivity, MSG_EXT_PHOTO);

        } catch (Exception e) {
            DisplayErrorHandler.displayError(this, e.toString());
        }
    }


    /**
     * Builds managed dialogs by id. Both progress dialogs are indeterminate and cannot be
     * cancelled, so the user cannot act while a task runs; the tasks remove them with
     * removeDialog, so each run gets a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog dialogProgress;
        switch (id) {

            case DIALOG_DATALOADING_KEY: {
                dialog = dialogProgress = new ProgressDialog(this);
                dialogProgress.setMessage(getString(R.string.msg_dataLoading));
                dialogProgress.setIndeterminate(true);
                dialogProgress.setCancelable(false);
                break;
            }

            case DIALOG_DATASAVING_KEY: {
                dialog = dialogProgress = new ProgressDialog(this);
                dialogProgress.setMessage(getString(R.string.msg_dataSaving));
                dialogProgress.setIndeterminate(true);
                dialogProgress.setCancelable(false);
                break;
            }

            case DIALOG_ENTER_NUMBER_ID: {
                dialog = dlgEnterNumber.onCreateDialog();
                break;
            }

            default:
                dialog = null;
        }
        return dialog;
    }


    /**
     * Called before each display, so the number dialog always opens with the current
     * payment_received rather than the value from when it was first created.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {

            // **************************************************************************************************
            // Диалог Ввод числа
            case DIALOG_ENTER_NUMBER_ID: {

                dlgEnterNumber.initValues(getString(R.string.lb_payment_received), payment_received, 1);

                break;
            }
        }
    }


    // кнопка OK для диалога ввода суммы платежа
    private final class EnterNumberOkOnClickListener implements DialogInterface.OnClickListener {
        @SuppressWarnings("unused")
		private Context context;

        public EnterNumberOkOnClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            // The dialog's value is accepted only for editable documents; otherwise nothing
            // changes.
            if ((newoperation == true) || (docworkstate != 1)) {

                // The entered number goes through NumberRound.doubleRound with 2 before it is
                // stored; the stored result is what is shown and saved.
                payment_received = NumberRound.doubleRound(dlgEnterNumber.getNumber(), 2);

                datachanged = true;
                findViewById(R.id.btProceed).setEnabled(true);
                if (payment_received > 0) {
                    ((TextView) findViewById(R.id.payment_box)).setText(String.format("%.2f", payment_received));
                } else {
                    ((TextView) findViewById(R.id.payment_box)).setText("");
                }

                // отображаем информацию о документе
                setSummaryInfo();

            }
        }
    }

    // кнопка Закрыть для диалога ввода суммы платежа
    private final class EnterNumberCancelOnClickListener implements DialogInterface.OnClickListener {
        @SuppressWarnings("unused")
		private Context context;

        public EnterNumberCancelOnClickListener(Context _context) {
            this.context = _context;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            ;
        }
    }

    // кнопка OK для диалога Подтверждения сохранения документа
    private final class ConfirmOkOnClickListener implements DialogInterface.OnClickListener {
        @SuppressWarnings("unused")
		private Context context;

        public ConfirmOkOnClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            // The note EditText belongs to the view set on this dialog in ConfirmDialog, so it is
            // looked up through the dialog and not through the activity.
            EditText edittext = (EditText) ((Dialog) dialog).findViewById(R.id.doc_note);
            docnote = edittext.getText().toString();
            // Сохраняем данные
            savePaymentData_StartStage();
        }
    }

    // кнопка ОТМЕНА для диалога Подтверждения сохранения документа
    private final class ConfirmCancelOnClickListener implements DialogInterface.OnClickListener {
        @SuppressWarnings("unused")
		private Context context;

        public ConfirmCancelOnClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            ;
        }
    }


    // Поток сохранения операции платежа
    private class SavePaymentData extends AsyncTask<String, String, Void> {

        /**
         * Written on the worker thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground has returned.
         */
        private boolean saveFailed = false;

        @Override
        protected Void doInBackground(String... cfg) {
            try {
                savePaymentData_AsyncStage();
            } catch (Exception e) {
                // Errors are passed to the UI thread through onProgressUpdate. The finish stage
                // is then skipped and the screen stays open.
                saveFailed = true;
                publishProgress(getString(R.string.err_SaveOperationDataUnknownException), e.toString());
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // progress holds the message and the error text, in that order, as published from
            // doInBackground.
            log(progress[0], progress[1]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The running flag is set on the UI thread before the worker starts, so closeDBIfIdle
            // cannot close the database during the save.
            sStartSavePaymentDataFlag = true;
            if (sVisibleSavePaymentDataFlag) {
                showDialog(DIALOG_DATASAVING_KEY);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            sStartSavePaymentDataFlag = false;
            // After destruction only the database close is attempted; no dialog removal or finish
            // follows.
            if (mDestroyed) { closeDBIfIdle(); return; }
            if (sVisibleSavePaymentDataFlag) {
                removeDialog(DIALOG_DATASAVING_KEY);
            }
            // On failure the dialog flag is cleared and the screen stays open so the user can
            // retry; on success the activity finishes.
            if (saveFailed) {
                sVisibleSavePaymentDataFlag = false;
            } else {
                savePaymentData_FinishStage();
            }
        }

    }


    // Поток инициализации операции платежа
    private class InitPaymentData extends AsyncTask<String, String, Void> {

        @Override
        protected Void doInBackground(String... cfg) {
            try {
                initPaymentData_AsyncStage();
            } catch (Exception e) {
                // Load errors are shown, but onPostExecute still runs the finish stage with
                // whatever fields were filled.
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

            // Set before the worker starts, so a Back press during loading leaves the database
            // open until the load ends.
            sStartInitPaymentDataFlag = true;
            if (sVisibleInitPaymentDataFlag) {
                showDialog(DIALOG_DATALOADING_KEY);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            sStartInitPaymentDataFlag = false;
            if (mDestroyed) { closeDBIfIdle(); return; }
            if (sVisibleInitPaymentDataFlag) {
                removeDialog(DIALOG_DATALOADING_KEY);
            }
            initPaymentData_FinishStage();
        }

    }


    // нажатие на кнопку - ввод суммы платежа
    private void showMoneyReceipt() {

        // The tag is cleared before showing; onPrepareDialog then fills the dialog with the
        // current amount.
        dlgEnterNumber.setTag(null);
        showDialog(DIALOG_ENTER_NUMBER_ID);
    }

    // выбор документа-основания платежа из списка долгов
    private void selectRefDocets() {

        try {
            // The customer and the current reference id are passed along; the chosen document
            // comes back in onActivityResult under MSG_REF_DOC.
            Intent debtDocet = new Intent(this, CustomersBalanceActivity.class);
            debtDocet.putExtra("posid", posid);
            debtDocet.putExtra("postitle", postitle);

            debtDocet.putExtra("payment_docref_id", payment_docref);

            startActivityForResult(debtDocet, MSG_REF_DOC);

        } catch (Exception e) {
            DisplayErrorHandler.displayError(this, e.toString());
        }
    }

}
