/*
 * Shows the rows of the users_sms table as a list, newest smsdt first, and runs the query on a
 * background AsyncTask while an optional progress dialog is shown. initSmsList_StartStage closes
 * the current cursor and starts InitUsersSms; doInBackground leaves the query result in
 * mLoadedCur, and onPostExecute moves it into mSmsCur and refreshes SmsAdapter.
 * sStartInitUsersSmsFlag marks a running load: the adapter shows one placeholder row while it is
 * set, and a reload asked for meanwhile is recorded in mReloadPending. Clicking a row whose
 * smsstate is 0 sets it to 2 and reloads the list.
 */
package com.quanolin.android.mobilesop.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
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

public class UsersSmsActivity extends Activity {

	
	/**
	 * Id passed to showDialog and removeDialog; onCreateDialog builds the progress dialog for it.
	 */
	private static final int DIALOG_DATALOADING_KEY = 0;
	
	private TextView centerTitleText = null, leftTitleText = null, rightTitleText = null;
	
	private DBMain mDataBase = null;
	private ListView smsListView = null;
    private Cursor mSmsCur = null;
    // Written by the background load and handed over to mSmsCur on the UI thread.
    private volatile Cursor mLoadedCur = null;
    /**
     * Set in onDestroy; onPostExecute then closes the loaded cursor and the database instead of
     * showing them, and log shows no dialog.
     */
    private boolean mDestroyed = false;
    /**
     * Set when a reload is requested during a running load; onPostExecute clears it and starts the
     * next load.
     */
    private boolean mReloadPending = false;
    
    /**
     * True from onPreExecute to onPostExecute, both of which run on the UI thread, so all reads
     * here see a consistent value.
     */
    private boolean sStartInitUsersSmsFlag = false;
    /**
     * Remembered per request so that onPostExecute removes the progress dialog only when
     * onPreExecute showed it.
     */
    private boolean sVisibleInitUsersSmsFlag = true;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be requested before setContentView; Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.users_sms);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.users_sms_title);

		centerTitleText = (TextView) findViewById(R.id.title_center);
		leftTitleText = (TextView) findViewById(R.id.title_left);
		rightTitleText = (TextView) findViewById(R.id.title_right);

		centerTitleText.setText(getString(R.string.titleUsersSms));
		leftTitleText.setText("");
		rightTitleText.setText("");
		
		smsListView = (ListView) findViewById(R.id.sms_list);
		smsListView.setOnItemClickListener(new SmsListOnItemClickListener(UsersSmsActivity.this));
		// No cursor exists yet, so getCount returns 1 and the list shows the placeholder row until
		// the first load finishes.
		smsListView.setAdapter(new SmsAdapter(UsersSmsActivity.this));
		
		mDataBase = new DBMain(this);
		mDataBase.openDB();
		
		initSmsList_StartStage(true);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onResume(){
		super.onResume();
		AppLocale.checkLocale(this);
	}

	@Override
	protected void onDestroy() {
		mDestroyed = true;
		if( mSmsCur != null ) mSmsCur.close();
		// While a load is running, the database is closed when that load finishes.
		if( mDataBase != null && !sStartInitUsersSmsFlag ) mDataBase.closeDB();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
	        setResult(Activity.RESULT_OK, null);
	        finish();
	        return true;
	    }
	    else return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Leaves mSmsCur null until the next load finishes, so the adapter falls back to its
	 * placeholder row in between.
	 */
	public void initSmsList_StartStage(boolean visible){
		sVisibleInitUsersSmsFlag = visible;
		if( mSmsCur != null ){
    		mSmsCur.close();
    		mSmsCur = null;
    	}
		// If a load is already running, no second task is started; the running task starts another
		// load when it finishes.
		if( !sStartInitUsersSmsFlag ){
			// AsyncTask.execute runs onPreExecute on this thread before returning, so the running
			// flag is already set when this method returns.
			new InitUsersSms().execute();			
		} else mReloadPending = true;
	}
	
	/**
	 * Runs on the background thread and touches only mLoadedCur, which is volatile so the UI
	 * thread sees the new cursor.
	 */
	public void initSmsList_AsyncStage(){
    	String sql = "SELECT * FROM users_sms";
		sql += " ORDER BY smsdt DESC";
		mLoadedCur = mDataBase.querySQL(sql);
	}

	/**
	 * Makes the ListView call getCount and getView again against the newly installed cursor.
	 */
	public void initSmsList_FinishStage(){
		((BaseAdapter)smsListView.getAdapter()).notifyDataSetChanged();
	}

	
	// Progress Dialog
	@Override
	protected Dialog onCreateDialog(int id) {
		// The Activity caches the built dialog per id until removeDialog; it cannot be cancelled,
		// so it stays until the load finishes.
		ProgressDialog pDialog = null;
		switch (id) {
		case DIALOG_DATALOADING_KEY:
			pDialog = new ProgressDialog(this);
			pDialog.setMessage(getString(R.string.msg_dataLoading));
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(false);
			return pDialog;
		default:
			return null;
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
	}


	// /////////////////////////////////////////////
	// Local Subroutines
	// /////////////////////////////////////////////	
	private void log(CharSequence text1, CharSequence text2){
		
		// Shows "text1:\ntext2" in an alert; nothing is shown when text2 is null or the activity
		// is already destroyed.
		if(text2 != null && !mDestroyed){
			AlertDialog dlg = new AlertDialog.Builder(UsersSmsActivity.this)
												.setMessage(text1 + ":\n" + text2)
												.setTitle(android.R.string.dialog_alert_title)
												.setPositiveButton(android.R.string.ok, null)
												.setCancelable(true)
												.show();
		}
	}

	
	// /////////////////////////////////////////////
	// Asyncs
	// /////////////////////////////////////////////	
	private class InitUsersSms extends AsyncTask<String, String, Void> {
		
		@Override
		protected Void doInBackground(String... params) {
			
			// A failed query is reported through publishProgress so the alert is shown on the UI
			// thread; mLoadedCur then stays null and the placeholder row is shown.
			try{
				initSmsList_AsyncStage();
			} catch(Exception e){
				publishProgress(getString(R.string.err_InitUsersSmsUnknownException), e.toString());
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
			
			sStartInitUsersSmsFlag = true;
			if( sVisibleInitUsersSmsFlag ) showDialog(DIALOG_DATALOADING_KEY);
		}
	
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
	
			// Cleared before any reload below, so initSmsList_StartStage starts a new task instead
			// of only setting mReloadPending again.
			sStartInitUsersSmsFlag = false;
			// Taken and cleared in one step so the same cursor is never handed over twice.
			Cursor loaded = mLoadedCur;
			mLoadedCur = null;
			// onDestroy skipped closeDB because a load was running, so the database is closed
			// here.
			if( mDestroyed ){
				if( loaded != null ) loaded.close();
				if( mDataBase != null ) mDataBase.closeDB();
				return;
			}
			mSmsCur = loaded;
			if( sVisibleInitUsersSmsFlag ) removeDialog(DIALOG_DATALOADING_KEY);
			// Trace: the cursor just installed is closed again by initSmsList_StartStage, the new
			// task's onPreExecute sets the running flag, and initSmsList_FinishStage then redraws
			// a single placeholder row until that load finishes.
			if( mReloadPending ){
				mReloadPending = false;
				initSmsList_StartStage(sVisibleInitUsersSmsFlag);
			}
			initSmsList_FinishStage();
		}
	
	}

	
	// /////////////////////////////////////////////
	// inner classes
	// /////////////////////////////////////////////
	private class SmsListOnItemClickListener implements AdapterView.OnItemClickListener {

		SmsListOnItemClickListener(Context context){
	    }

	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    	
	    	// Also rejects taps on the placeholder row, since mSmsCur is null or has no rows then.
	    	if( mSmsCur != null && position >= 0 && position < mSmsCur.getCount() ){
	    		mSmsCur.moveToPosition(position);
	    		// messages with state 0 are switched to state 2 on click
	    		if( mSmsCur.getInt(mSmsCur.getColumnIndex("smsstate")) == 0 ){
	    			String smsId = mSmsCur.getString(mSmsCur.getColumnIndex("smsid"));
			    	// Single quotes are doubled so the id stays one SQL string literal.
			    	String sql = "UPDATE users_sms SET smsstate = 2 where smsid = '"
			    			+ String.valueOf(smsId).replace("'", "''") + "'";
		    		mDataBase.execSQL(sql);
		    		
		    		// Posted so that the reload, which closes mSmsCur, runs after this click
		    		// handler has finished reading it.
		    		parent.post(new Runnable(){
		    			@Override
		    			public void run() {
		    				initSmsList_StartStage(true);
						}
		    		});
	    		}
	    	}
	    }

	}


	private class SmsAdapter extends BaseAdapter {

	    public SmsAdapter(Context context) {
	        mInflater = LayoutInflater.from(context);
	    }

	    public int getCount() {
	    	// Example: while loading, with no cursor or with 0 rows this gives 1 (the
	    	// placeholder); with 5 rows it gives 5.
	    	return sStartInitUsersSmsFlag || mSmsCur == null || mSmsCur.getCount() == 0 ? 1 : mSmsCur.getCount();
	    }

	    public Object getItem(int position) {
	    	return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	    	boolean highlited = false;
	    	boolean exceptionFlag = false;
	    	try {
	    		// The cursor is not read while a load is running, because mSmsCur is replaced
	    		// when that load finishes.
	    		if( !sStartInitUsersSmsFlag && mSmsCur != null && position >= 0 && position < mSmsCur.getCount() ){
	    			mSmsCur.moveToPosition(position);
		    		highlited = mSmsCur.getInt(mSmsCur.getColumnIndex("smsstate")) == 0;
		    	}
		    	// A recycled view is reused only when its root id matches the layout needed
		    	// (highlighted for state 0); otherwise a new one is inflated.
		    	if (convertView == null) {
		    		convertView = highlited ?
		    					mInflater.inflate(R.layout.users_sms_result_hl, null) :
		    					mInflater.inflate(R.layout.users_sms_result, null);
		    	} else {
		    		if(highlited)
		    			convertView = convertView.getId() != R.id.users_sms_result_hl ? 
		    					mInflater.inflate(R.layout.users_sms_result_hl, null) : convertView;
		    		else convertView = convertView.getId() != R.id.users_sms_result ? 
				    		mInflater.inflate(R.layout.users_sms_result, null) : convertView;
		    	}
	
			    TextView tvRowDT = (TextView) convertView.findViewById(R.id.row_dt);
		    	TextView tvRowSubj = (TextView) convertView.findViewById(R.id.row_subj);
		    	TextView tvRowText = (TextView) convertView.findViewById(R.id.row_text);
			    
		    	if( mSmsCur != null && position >= 0 && position < mSmsCur.getCount() ){
			    	tvRowDT.setVisibility(View.VISIBLE);
			    	tvRowSubj.setGravity(Gravity.LEFT);		    	
			    	tvRowText.setVisibility(View.VISIBLE);
			    	
			    	mSmsCur.moveToPosition(position);
			    	tvRowDT.setText(mSmsCur.getString(mSmsCur.getColumnIndex("smsdt")));  // smsdt
			    	tvRowSubj.setText(mSmsCur.getString(mSmsCur.getColumnIndex("smssubject"))); // subject
			    	tvRowText.setText(mSmsCur.getString(mSmsCur.getColumnIndex("smstext")));  // body
		   		} else {
			    	// Placeholder row: only the subject view stays, centred and showing
			    	// lb_empty_data.
			    	tvRowDT.setVisibility(View.GONE);
			    	tvRowSubj.setGravity(Gravity.CENTER_HORIZONTAL);
			    	tvRowSubj.setText(getString(R.string.lb_empty_data));
			    	tvRowText.setVisibility(View.GONE);
			    }
		    	
	    	}
	    	catch (Exception e) {
	    		exceptionFlag = true;
	    	}
	    	
	    	// After any exception the row falls back to the plain layout showing the placeholder
	    	// text.
	    	if( exceptionFlag ){
	    	if (convertView == null) {
	    		convertView = mInflater.inflate(R.layout.users_sms_result, null);
	    	} else {
	    		convertView = convertView.getId() != R.id.users_sms_result ? 
			    		mInflater.inflate(R.layout.users_sms_result, null) : convertView;
	    	}

		    	TextView tvRowDT = (TextView) convertView.findViewById(R.id.row_dt);
			    	TextView tvRowSubj = (TextView) convertView.findViewById(R.id.row_subj);
			    	TextView tvRowText = (TextView) convertView.findViewById(R.id.row_text);
			    	
			    	tvRowDT.setVisibility(View.GONE);
			    	tvRowSubj.setGravity(Gravity.CENTER_HORIZONTAL);
			    	tvRowSubj.setText(getString(R.string.lb_empty_data));
			    	tvRowText.setVisibility(View.GONE);
	    	}
	    	
			return convertView;
	    }

	    private LayoutInflater mInflater;
	}

}
