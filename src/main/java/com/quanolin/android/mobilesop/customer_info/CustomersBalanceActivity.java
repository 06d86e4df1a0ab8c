/*
 * Shows the balance documents of one customer, chosen by the "posid" intent extra, in a list, and
 * returns the document the user taps to the caller. onCreate opens the database, installs an
 * adapter that reads the shared cursor field, and starts an AsyncTask. Its background stage
 * queries poses_balance and sums the debt and overdue amounts, and onPostExecute hands the loaded
 * cursor to the adapter and refreshes the summary and list. Two flags tie the task to the
 * lifecycle: while a load runs, onDestroy leaves the database open so the task can close it. Back
 * returns RESULT_CANCELED; a row tap returns RESULT_OK with the document's id, caption and
 * details.
 */
package com.quanolin.android.mobilesop.customer_info;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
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
import android.widget.ListView;
import android.widget.TextView;

import com.quanolin.android.mobilesop.R;
import com.quanolin.android.mobilesop.db.DBMain;
import com.quanolin.android.mobilesop.utils.AppLocale;

public class CustomersBalanceActivity extends Activity implements View.OnClickListener {
  
  /**
   * True from onPreExecute until onPostExecute; it stops a second load from starting and tells
   * onDestroy that the running task will close the database itself.
   */
  private boolean sStartInitCustomerBalanceDataFlag = false;
  /**
   * Set when a load is requested and cleared by the finish stage; it decides whether the progress
   * dialog is shown before the task and removed after it.
   */
  private boolean sVisibleInitCustomerBalanceDataFlag = false;
  private static final int DIALOG_DATALOADING_KEY = 0;

  private TextView centerTitleText = null;
  private TextView leftTitleText = null;
  private TextView rightTitleText = null;
  private ListView custBalanceListView = null;

  private DBMain mDataBase = null;
  /**
   * Cursor read by the adapter and the click listener; it is null until the first load finishes,
   * and is closed before a reload and in onDestroy.
   */
  private Cursor mCustBalanceCur = null;
  /**
   * Cursor built by the background stage and held until the finish stage moves it to
   * mCustBalanceCur, or until onPostExecute closes it if the activity was destroyed.
   */
  private Cursor mLoadedCur = null;
  /**
   * Set by onDestroy so the task's completion closes resources instead of touching views, and so
   * log shows no dialog.
   */
  private boolean mDestroyed = false;
  
  /**
   * Outstanding amount (total minus received) summed over all rows; overdue sums only the rows
   * whose due date has passed.
   */
  private double debt = 0;
  private double overdue = 0;
  private String posid = "";
  private String postitle = "";
  /**
   * Document id the caller currently has selected; the matching row gets the selected background,
   * and a missing extra leaves null, which matches no row.
   */
  private String payment_docref_id = "";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Request custom title
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

    setContentView(R.layout.customer_balance);

    // Set custom title
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customer_balance_title);
    centerTitleText = (TextView) findViewById(R.id.title_center);
    leftTitleText = (TextView) findViewById(R.id.title_left);
    rightTitleText = (TextView) findViewById(R.id.title_right);
    centerTitleText.setText(getString(R.string.titleCustomerBalance));
    leftTitleText.setText("");
    rightTitleText.setText("");

    custBalanceListView = (ListView) findViewById(R.id.cust_balance_list);
    custBalanceListView.setOnItemClickListener(new BalanceListOnItemClickListener(this));

    mDataBase = new DBMain(this);
    mDataBase.openDB();

    // Getting params from previous Intent
    Intent intent = getIntent();
    posid = intent.getStringExtra("posid");
    postitle = intent.getStringExtra("postitle");
    payment_docref_id = intent.getStringExtra("payment_docref_id");

    ((TextView) findViewById(R.id.customer_title)).setText(postitle);

    // The adapter is set before any data loads, so its null cursor yields a single "empty data"
    // row, and the summary below shows 0.00 for both sums.
    custBalanceListView.setAdapter(new CustBalanceAdapter(this));
    ((TextView) findViewById(R.id.cust_balance_summary)).setText(getString(R.string.lb_balance_debt) + " " + String.format("%.2f", debt) + 
        "; " + getString(R.string.lb_balance_overdue) + " " + String.format("%.2f", overdue));
    initCustomerBalanceData_StartStage();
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
    mDestroyed = true;
    if (mCustBalanceCur != null) {
      mCustBalanceCur.close();
    }
    // While a load runs, the database stays open because the task still uses it; onPostExecute
    // sees mDestroyed and closes it then.
    if (mDataBase != null && !sStartInitCustomerBalanceDataFlag) {
      mDataBase.closeDB();
    }
    super.onDestroy();
  }

  @Override
  public void onClick(View v) {
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Only the first event of a held key finishes the activity; auto-repeated events fall through
    // to the default handling.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
      setResult(RESULT_CANCELED, null);
      finish();
      return true;
    }
  
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Closing the old cursor first leaves the adapter seeing null, not a closed cursor; if a task is
   * already running, no new one starts and its result is used.
   */
  private void initCustomerBalanceData_StartStage() {
    if (mCustBalanceCur != null) {
      mCustBalanceCur.close();
      mCustBalanceCur = null;
    }
    sVisibleInitCustomerBalanceDataFlag = true;
    if (!sStartInitCustomerBalanceDataFlag) {
      new InitCustomerBalanceData().execute();
    }
  }
  
  /**
   * Runs on the worker thread and writes debt, overdue and mLoadedCur, which the UI thread reads
   * only after onPostExecute. The posid is quoted by sqlEscapeString, and overduehighlite is 1
   * when pmtdue sorts before SQLite's current date. Example: total 100 and received 40 add 60 to
   * debt, and another 60 to overdue if pmtdue is before today.
   */
  private void initCustomerBalanceData_AsyncStage() {
    
    debt = 0;
    overdue = 0;
    
    Cursor cur = mDataBase.querySQL("SELECT balanceid, posid, docnumber, doctype, date, pmtdue, highlite, received, total, notes, " +
        "CASE WHEN pmtdue < date('now') THEN 1 ELSE 0 END as overduehighlite " +
        "FROM poses_balance WHERE posid = " + DatabaseUtils.sqlEscapeString(String.valueOf(posid)) + " ORDER BY date ASC");
    mLoadedCur = cur;

    // An empty result leaves both sums at zero; the cursor is still handed on, so the list shows
    // its placeholder row.
    if (cur.moveToFirst()) {
      do {
        debt += cur.getDouble(cur.getColumnIndex("total")) - 
            cur.getDouble(cur.getColumnIndex("received"));
        if (cur.getInt(cur.getColumnIndex("overduehighlite")) > 0) {
          overdue += cur.getDouble(cur.getColumnIndex("total")) - 
              cur.getDouble(cur.getColumnIndex("received"));
        }
      } while (cur.moveToNext());
    }
  }

  /**
   * Runs on the UI thread after the task, so the cursor and the sums it reads are complete.
   */
  private void initCustomerBalanceData_FinishStage() {
    sVisibleInitCustomerBalanceDataFlag = false;
    mCustBalanceCur = mLoadedCur;
    mLoadedCur = null;
    ((TextView) findViewById(R.id.cust_balance_summary)).setText(getString(R.string.lb_balance_debt) + " " + String.format("%.2f", debt) + 
        "; " + getString(R.string.lb_balance_overdue) + " " + String.format("%.2f", overdue));
    ((BaseAdapter) custBalanceListView.getAdapter()).notifyDataSetChanged();
  }  

  @Override
  protected Dialog onCreateDialog(int id) {
    // Unknown dialog ids yield null, so showDialog creates nothing for them.
    ProgressDialog result = null;

    switch (id) {
      case DIALOG_DATALOADING_KEY:
        result = new ProgressDialog(this);
        result.setMessage(this.getString(R.string.msg_dataLoading));
        result.setIndeterminate(true);
        result.setCancelable(false);
        break;

      default:
        result = null;
    }

    return result;
  }

  private class InitCustomerBalanceData extends AsyncTask<String, String, Void> {
    @Override
    protected Void doInBackground(String... unused) {

      // A failure is passed through publishProgress so the alert is built on the UI thread; if the
      // query itself threw, mLoadedCur stays null and the list keeps its placeholder.
      try {
        initCustomerBalanceData_AsyncStage();
      } catch (Exception e) {
        publishProgress(getString(R.string.err_InitCustomerInfoDataUnknownException), e.toString());
      }
      return (null);
    }

    @Override
    protected void onProgressUpdate(String... progress) {
      log(progress[0], progress[1]);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      sStartInitCustomerBalanceDataFlag = true;
      if (sVisibleInitCustomerBalanceDataFlag) {
        showDialog(DIALOG_DATALOADING_KEY); 
      }
    }

    @Override
    protected void onPostExecute(Void unused) {
      super.onPostExecute(unused);
      sStartInitCustomerBalanceDataFlag = false;
      // The destroyed activity skipped closing these in onDestroy, so they are closed here, and
      // the views are left alone.
      if (mDestroyed) {
        if (mLoadedCur != null) {
          mLoadedCur.close();
          mLoadedCur = null;
        }
        mDataBase.closeDB();
        return;
      }
      if (sVisibleInitCustomerBalanceDataFlag) {
        removeDialog(DIALOG_DATALOADING_KEY); 
      }
      initCustomerBalanceData_FinishStage();
    }
  }

  /**
   * Shows an alert only when there is detail text and the activity is still alive.
   */
  private void log(String msg, String itemName) {
    if (itemName != null && !mDestroyed) {
      new AlertDialog.Builder(this)
      .setMessage(msg + ":\n" + itemName)
      .setTitle(android.R.string.dialog_alert_title)
      .setPositiveButton(android.R.string.ok, null)
      .setCancelable(true).show();
    }
  }

  private class CustBalanceAdapter extends BaseAdapter {
    private LayoutInflater mInflater;

    public CustBalanceAdapter(Context context) {
      mInflater = LayoutInflater.from(context);
    }

    /**
     * One extra slot is reported when there are no rows so the placeholder "empty data" row can be
     * drawn.
     */
    @Override
    public int getCount() {

      if (mCustBalanceCur == null || mCustBalanceCur.getCount() == 0) {
        return 1;
      } else {
        return mCustBalanceCur.getCount();
      }
    }

    @Override
    public Object getItem(int position) {
      return position;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      boolean highlite = false;
      // A position past the cursor's rows, or a null cursor, means the placeholder row, which is
      // never highlighted.
      if (mCustBalanceCur != null && position < mCustBalanceCur.getCount()) {
        mCustBalanceCur.moveToPosition(position);
        highlite = mCustBalanceCur.getInt(mCustBalanceCur.getColumnIndex("highlite")) > 0;
        if (!highlite) {
          highlite = mCustBalanceCur.getInt(mCustBalanceCur.getColumnIndex("overduehighlite")) > 0;
        }
      }

      // Recycled views are reused as they are, so each branch below resets the gravity, visibility
      // and background it depends on.
      if (convertView == null) {
        convertView = mInflater.inflate(R.layout.cust_balance_result, null);
      }

      if (mCustBalanceCur != null && position < mCustBalanceCur.getCount()) {
        TextView tvRow0 = ((TextView) convertView.findViewById(R.id.row_0));
        TextView tvRow1 = ((TextView) convertView.findViewById(R.id.row_1));

        // The trimmed balanceid is compared with the caller's selection. Being selected and being
        // highlighted combine into four backgrounds, and overdue rows count as highlighted.
        if (mCustBalanceCur.getString(mCustBalanceCur.getColumnIndex("balanceid")).trim().equals(payment_docref_id)) {
          if (highlite) {
            convertView.setBackgroundResource(R.drawable.selected_item_highlited_background);
          } else {
            convertView.setBackgroundResource(R.drawable.selected_item_background);
          }
        } else {
          if (highlite) {
            convertView.setBackgroundResource(R.drawable.item_highlited_background);
          } else {
            convertView.setBackgroundResource(R.drawable.item_background);
          }
        }

        tvRow0.setGravity(Gravity.LEFT);
        tvRow1.setVisibility(View.VISIBLE);
        tvRow0.setText(mCustBalanceCur.getString(mCustBalanceCur.getColumnIndex("date")) + " " +
             mCustBalanceCur.getString(mCustBalanceCur.getColumnIndex("doctype")) + " " +
             mCustBalanceCur.getString(mCustBalanceCur.getColumnIndex("docnumber")));
        StringBuilder row1 = new StringBuilder();
        // Example: total 250 and received 100 render the amounts as 250.00 and 150.00;
        // String.format uses the default locale, so the decimal separator can differ.
        row1.append(getString(R.string.lb_balance_total) + " " + String.format("%.2f", mCustBalanceCur.getDouble(mCustBalanceCur.getColumnIndex("total"))) + 
            "; " + getString(R.string.lb_balance_pmttotal) + " " + String.format("%.2f", mCustBalanceCur.getDouble(mCustBalanceCur.getColumnIndex("total")) - 
            mCustBalanceCur.getDouble(mCustBalanceCur.getColumnIndex("received"))) + "\r\n" + getString(R.string.lb_balance_pmtdue) + " " + 
            mCustBalanceCur.getString(mCustBalanceCur.getColumnIndex("pmtdue")));
        // The notes line is appended only when the notes are not blank after trimming.
        if (mCustBalanceCur.getString(mCustBalanceCur.getColumnIndex("notes")).trim().length() > 0) {
            row1.append("\r\n" + getString(R.string.lb_balance_notes) + " " + mCustBalanceCur.getString(mCustBalanceCur.getColumnIndex("notes")));
        }
        tvRow1.setText(row1.toString());

      } else {
        TextView tvRow0 = ((TextView) convertView.findViewById(R.id.row_0));
        TextView tvRow1 = ((TextView) convertView.findViewById(R.id.row_1));
        tvRow0.setGravity(Gravity.CENTER_HORIZONTAL);
        tvRow0.setText(getString(R.string.lb_empty_data));
        tvRow1.setVisibility(View.GONE);
      }

      return convertView;
    }
  }

  private class BalanceListOnItemClickListener implements AdapterView.OnItemClickListener {
    BalanceListOnItemClickListener(Context context) {
    }

    /**
     * With an empty cursor, the placeholder row fails the position check, so tapping it returns
     * nothing.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
      if (mCustBalanceCur != null) {
        if (position < mCustBalanceCur.getCount()) {
          mCustBalanceCur.moveToPosition(position);
          CustomersBalanceActivity.this.returnSelectedDoc(
              mCustBalanceCur.getString(mCustBalanceCur.getColumnIndex("balanceid")).trim(),
              constructDocCaption(CustomersBalanceActivity.this, mCustBalanceCur),
              constructDocDetails(CustomersBalanceActivity.this, mCustBalanceCur)
              );
        }
      }
    }
  }
  
  /**
   * Ends the activity with RESULT_OK and passes the chosen document back in these three extras.
   */
  private void returnSelectedDoc(String payment_docref, String payment_docref_caption, String payment_docref_details) {
    Intent ret = new Intent();
    ret.putExtra("payment_docref_id", payment_docref);
    ret.putExtra("payment_docref_caption", payment_docref_caption);
    ret.putExtra("payment_docref_details", payment_docref_details);
    setResult(RESULT_OK, ret);
    finish();
  }
  
  /**
   * Builds the same date, type and number caption as the row's first line, but with each part
   * trimmed; the cursor must already sit on the wanted row.
   */
  public static String constructDocCaption(Context context, Cursor custBalanceCur) {
    StringBuilder value = new StringBuilder();
    value.append(custBalanceCur.getString(custBalanceCur.getColumnIndex("date")).trim() + " " +
      custBalanceCur.getString(custBalanceCur.getColumnIndex("doctype")).trim() + " " +
      custBalanceCur.getString(custBalanceCur.getColumnIndex("docnumber")).trim());
    return value.toString();
  }

  /**
   * Builds the same text as the row's second line from the cursor's current row, using the given
   * context for strings so other screens can call it.
   */
  public static String constructDocDetails(Context context, Cursor custBalanceCur) {
    StringBuilder value = new StringBuilder();
    value.append(context.getString(R.string.lb_balance_total) + " " + 
        String.format("%.2f", custBalanceCur.getDouble(custBalanceCur.getColumnIndex("total"))) + "; " + 
        context.getString(R.string.lb_balance_pmttotal) + " " + 
        String.format("%.2f", custBalanceCur.getDouble(custBalanceCur.getColumnIndex("total")) - 
            custBalanceCur.getDouble(custBalanceCur.getColumnIndex("received")))
        + "\r\n");

    value.append(context.getString(R.string.lb_balance_pmtdue) + " " + 
        custBalanceCur.getString(custBalanceCur.getColumnIndex("pmtdue")));
    if (custBalanceCur.getString(custBalanceCur.getColumnIndex("notes")).trim().length() > 0) {
        value.append("\r\n" + context.getString(R.string.lb_balance_notes) + " " + 
            custBalanceCur.getString(custBalanceCur.getColumnIndex("notes")));
    }
    return value.toString();
  }  
}
