/*
 * Edits the list of barcodes attached to one stock item, receiving the full barcode list of every
 * stock, the stock id and a work state through the launching intent, and showing only the entries
 * whose stock id matches. Barcodes are added from the text box (Enter, IME next/done, a trailing
 * newline or the add button) or from a scan result, and rows with state 0 are deleted after a
 * confirmation dialog. Each change is staged in the tmp fields and applied by the InitData task,
 * which rebuilds the filtered list before the summary and list view refresh. The back key returns
 * the whole list, the stock id and the barcode count.
 */
package com.quanolin.android.mobilesop.operations;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanolin.android.mobilesop.R;
import com.quanolin.android.mobilesop.db.DBMain;
import com.quanolin.android.mobilesop.utils.AppLocale;
import com.quanolin.android.mobilesop.utils.DisplayErrorHandler;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

public class StockBarCodesActivity extends Activity implements View.OnClickListener 
{
	private TextView centerTitleText = null;
	private TextView leftTitleText = null;
	private TextView rightTitleText = null;
	private ListView barcodesListView = null;

	private DBMain mDataBase = null;
	/**
	 * True while an InitData task runs; the adapter shows a single placeholder row during that
	 * time, and a second start request is queued rather than run in parallel.
	 */
	private boolean sStartInitDataFlag = false;
	/**
	 * Set by every start request and cleared in the finish stage; controls whether the loading
	 * dialog is shown and removed.
	 */
	private boolean sVisibleInitDataFlag = false;
	/**
	 * Marks a start request that arrived while a task was running, so onPostExecute launches
	 * exactly one more pass.
	 */
	private boolean sRestartInitDataFlag = false;
	/**
	 * Any nonzero value disables the add and scan buttons and makes addBarCode only clear the box.
	 */
	private int docworkstate = 0;
	private String stockId = null;
	private String stockDesc = null;
	private ArrayList<StockBarCodeInfo> stockbarcodes = new ArrayList<StockBarCodeInfo>();
	private ArrayList<StockBarCodeInfo> displayedbarcodes = new ArrayList<StockBarCodeInfo>();
	/**
	 * Count of barcodes for this stock, recomputed in setSummaryInfo and returned to the caller on
	 * back.
	 */
	private int stockQty = 0;

	private static final int DIALOG_DATALOADING_KEY = 0;

	/**
	 * Pending operation for the next async pass; starting at TMP_OPER_UNK means the first pass
	 * from onCreate only filters the list.
	 */
	private int tmpOper = 9;
	private static final int TMP_OPER_ADD = 1;
	private static final int TMP_OPER_DEL = 2;
	private static final int TMP_OPER_UNK = 9;
	
	private StockBarCodeInfo tmpBarCode = null;
	private int tmpBarCodePos = -1;

	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.stock_barcodes);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.stock_barcodes_title);

        centerTitleText = (TextView) findViewById(R.id.title_center);
        leftTitleText  = (TextView) findViewById(R.id.title_left);
        rightTitleText  = (TextView) findViewById(R.id.title_right);

		barcodesListView = (ListView) findViewById(R.id.barcodes_list);
		barcodesListView.setAdapter(new BarCodesAdapter(this));
		barcodesListView.setOnItemClickListener(new FileListOnItemClickListener(this));    		

		mDataBase = new DBMain(this);
		mDataBase.openDB();

		centerTitleText.setText(this.getString(R.string.title_stock_barcodes));
		leftTitleText.setText("");
		rightTitleText.setText("");

		Intent data = getIntent();  
		// Replaces the empty initial list with the full list passed in, covering all stocks;
		// entries must be StockBarCodeInfo parcelables.
		stockbarcodes = data.getParcelableArrayListExtra("com.quanolin.android.mobilesop.operations.StockBarCodeInfo");
		docworkstate = data.getIntExtra("docworkstate", 0);
		stockId = data.getStringExtra("stockid");
		stockDesc = data.getStringExtra("stockdesc");
		
		((EditText) findViewById(R.id.barcode_box)).addTextChangedListener(new barcodeTextWatcher());
		((EditText) findViewById(R.id.barcode_box)).setOnEditorActionListener(new barcodeEditorActionListener());
		
		findViewById(R.id.btAdd).setOnClickListener(this);
		if (docworkstate != 0)
			findViewById(R.id.btAdd).setEnabled(false);
		findViewById(R.id.btBarCode).setOnClickListener(this);
		if (docworkstate != 0)
			findViewById(R.id.btBarCode).setEnabled(false);

		((TextView) findViewById(R.id.stock_title)).setText(stockDesc);

		// Empties the box and schedules focus on it, then runs the first pass to build the
		// filtered list.
		clearBarCodeControl();
		initData_StartStage();
	}

    @Override
    protected void onStart() 
    {
        super.onStart();
    }

    @Override
    protected void onDestroy() 
    {
    	mDataBase.closeDB();
    	super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppLocale.checkLocale(this);
    }

    @Override
    public void onPause() 
    {
        super.onPause();
    }

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.btAdd:
	    	// Empty text is ignored, so pressing add on a blank box does nothing.
	    	if ((((EditText) findViewById(R.id.barcode_box)).getText().toString() != null)
	    			&& (((EditText) findViewById(R.id.barcode_box)).getText().toString().length() > 0)) 
		    {
	    		addBarCode(((EditText) findViewById(R.id.barcode_box)).getText().toString());
	        }				
			break;

		case R.id.btBarCode:
			startBarCodeScanner();
			break;

		default:
			break;				
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean ret = true;

		// The repeat-count check keeps a held back key from firing twice; the result carries the
		// full multi-stock list, not just the displayed rows, and the event is consumed.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) 
		{
			Intent ret1 = new Intent();
			ret1.putExtra("com.quanolin.android.mobilesop.operations.StockBarCodeInfo", stockbarcodes);
			ret1.putExtra("stockid", stockId);
			ret1.putExtra("stockqty", stockQty);
			setResult(Activity.RESULT_OK, ret1);
			finish();
		}
		else
			ret = super.onKeyDown(keyCode, event);

		return ret;
	}

	/*
	 * Start initialization data
	 * */
	private void initData_StartStage() 
	{
		sVisibleInitDataFlag = true;
		if (!sStartInitDataFlag)
			new InitData().execute();
		else
			sRestartInitDataFlag = true;
	}

	/*
	 * Load initialization data
	 * */
	private void initData_AsyncStage() 
	{
		// Appends the staged barcode, then clears tmpBarCode so a queued restart pass cannot
		// append it a second time.
		if ((tmpOper == TMP_OPER_ADD) && (tmpBarCode != null))
		{
			stockbarcodes.add(tmpBarCode);
			tmpBarCode = null;
		}
		else if ((tmpOper == TMP_OPER_DEL) && (tmpBarCodePos >= 0) && (tmpBarCodePos < displayedbarcodes.size()))
		{
			// tmpBarCodePos indexes the filtered list, so the object found there is what gets
			// removed from the full list.
			stockbarcodes.remove(displayedbarcodes.get(tmpBarCodePos));
			displayedbarcodes.remove(tmpBarCodePos);
		}
		
		// Rebuilds the filtered view in the full list's order; e.g. entries for stocks A, B, A
		// with stockId A yield two rows.
		displayedbarcodes.clear();
		for (int i = 0; i < stockbarcodes.size(); i++)
			if (stockbarcodes.get(i).getStockId().equals(stockId))
				displayedbarcodes.add(stockbarcodes.get(i));		
	}

	/*
	 * Set data to controls after initialization
	 * */
	private void initData_FinishStage() 
	{
		sVisibleInitDataFlag = false;

		setSummaryInfo();
		
		((BaseAdapter) barcodesListView.getAdapter()).notifyDataSetChanged();
	}

	// Async loading data
	private class InitData extends AsyncTask<String, String, Void> 
	{
		@Override
		protected Void doInBackground(String... params) 
		{
			try 
			{
				initData_AsyncStage();
			} 
			catch (Exception e) 
			{
				// Errors are passed through publishProgress so the alert dialog is built on the UI
				// thread rather than in the background.
				publishProgress(getString(R.string.err_InitOperationBarCodesUnknownException), e.toString());
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) 
		{
			log(progress[0], progress[1]);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			// Set before background work so any redraw during loading shows only the placeholder
			// row.
			sStartInitDataFlag = true;
			if (sVisibleInitDataFlag)
				showDialog(DIALOG_DATALOADING_KEY);
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);

			sStartInitDataFlag = false;
			if (sVisibleInitDataFlag)
				removeDialog(DIALOG_DATALOADING_KEY);
			// Runs even after an exception, so the summary and list reflect whatever the
			// background pass managed to apply.
			initData_FinishStage();
			if (sRestartInitDataFlag)
			{
				sRestartInitDataFlag = false;
				initData_StartStage();
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		ProgressDialog pd = null;

		switch (id) 
		{
		case DIALOG_DATALOADING_KEY:
			pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.msg_dataLoading));
			pd.setIndeterminate(true);
			// Not cancelable, so the user cannot dismiss it while the lists are being rebuilt.
			pd.setCancelable(false);
			break;
		default:
			break;
		}

		return pd;
	}

	private void log(String msg, String error)
	{
		// Only shows a dialog when an error text exists; InitData always passes e.toString(),
		// which is non-null.
		if (error != null) 
		{
			new AlertDialog.Builder(this)
			.setMessage(msg + ":\n" + error)
			.setTitle(android.R.string.dialog_alert_title)
			.setPositiveButton(android.R.string.ok, null).setCancelable(true)
			.show();
		}
	}

	private class FileListOnItemClickListener implements AdapterView.OnItemClickListener 
	{
		FileListOnItemClickListener(Context context){}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			// With an empty list the adapter still shows one placeholder row at position 0; this
			// check keeps a tap on it from reaching the list. Only state 0 rows can be deleted, so
			// highlighted rows with state above 0 stay.
			if (position < displayedbarcodes.size())
			{
				StockBarCodeInfo stockBarCode = displayedbarcodes.get(position);
		    	if (stockBarCode.getState() == 0)
		    		showDeleteDialog(position);
			}
		}
	}

	private void showDeleteDialog(int position)
	{
		if (position < stockbarcodes.size())
		{
			// The row object is read here only to put its barcode text in the confirmation
			// message; the position is what the listener stages.
			final StockBarCodeInfo stockBarCode = displayedbarcodes.get(position);
	
			new AlertDialog.Builder(this)
			.setMessage(getString(R.string.msg_delete_barcode, stockBarCode.getBarCode()))
			.setTitle(android.R.string.dialog_alert_title)
			.setPositiveButton(getString(R.string.lb_yes), new DeleteOkOnClickListener(position))
			.setNegativeButton(getString(R.string.lb_no), new DeleteCancelOnClickListener(position))
			.setCancelable(false).show();
		}
	}

	private final class DeleteOkOnClickListener implements
			DialogInterface.OnClickListener {

		int position = -1;

		public DeleteOkOnClickListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			// Re-checks the position because the list may have been rebuilt while the dialog was
			// open.
			if (position < displayedbarcodes.size())
			{
				tmpOper = TMP_OPER_DEL;
				tmpBarCodePos = position;
				initData_StartStage();
			}
		}
	}

	private final class DeleteCancelOnClickListener implements
			DialogInterface.OnClickListener 
	{
		int position = -1;

		public DeleteCancelOnClickListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
		}
	}
	
	private class BarCodesAdapter extends BaseAdapter 
	{
		private Context mContext;
		private LayoutInflater mInflater;

		public BarCodesAdapter(Context context) 
		{
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() 
		{
			// Returns one row while loading or when nothing matches, for the "empty data"
			// placeholder; e.g. 0 barcodes give 1 row, 3 give 3.
			return (sStartInitDataFlag || (displayedbarcodes.size() == 0) ? 1 : displayedbarcodes.size());
		}

		@Override
		public Object getItem(int position)
		{
			return displayedbarcodes.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			try
			{
				// Placeholder branch, used during loading and for the extra row when the list is
				// empty.
				if (sStartInitDataFlag || (position >= displayedbarcodes.size()))
				{
					// Two row layouts exist, so a recycled view is reused only when its root id
					// matches the layout needed; otherwise a fresh one is inflated.
					if (convertView == null)
						convertView = mInflater.inflate(R.layout.stock_barcodes_result, null);
					else if (convertView.getId() != R.id.stock_barcodes_result)
						convertView = mInflater.inflate(R.layout.stock_barcodes_result, null);

					((TextView) convertView.findViewById(R.id.info_desc)).setGravity(Gravity.CENTER);
					((TextView) convertView.findViewById(R.id.info_desc)).setText(getString(R.string.lb_empty_data));
				}
				else
				{
					StockBarCodeInfo stockBarCode = displayedbarcodes.get(position);
					// A missing entry or blank barcode returns the recycled view unchanged.
					if ((stockBarCode == null) || (stockBarCode.getBarCode().length() == 0))
						return convertView;
	
					if (convertView == null)
					{
						// State above 0 selects the highlighted layout, the same rows the click
						// listener refuses to delete.
						if (stockBarCode.getState() > 0)
							convertView = mInflater.inflate(R.layout.stock_barcodes_result_highlited, null);
						else
							convertView = mInflater.inflate(R.layout.stock_barcodes_result, null);
					}
					else
					{
						if (stockBarCode.getState() > 0)
						{
							if (convertView.getId() != R.id.stock_barcodes_result_highlited)
								convertView = mInflater.inflate(R.layout.stock_barcodes_result_highlited, null);
						}
						else
						{
							if (convertView.getId() != R.id.stock_barcodes_result)
								convertView = mInflater.inflate(R.layout.stock_barcodes_result, null);
						}
					}
		
					((TextView) convertView.findViewById(R.id.info_desc)).setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					((TextView) convertView.findViewById(R.id.info_desc)).setText(stockBarCode.getBarCode());
				}
			}
			catch (Exception e)
			{
				// Any failure while binding falls back to the placeholder row instead of breaking
				// the list.
				if (convertView == null)
					convertView = mInflater.inflate(R.layout.stock_barcodes_result, null);
				else if (convertView.getId() != R.id.stock_barcodes_result)
					convertView = mInflater.inflate(R.layout.stock_barcodes_result, null);

				((TextView) convertView.findViewById(R.id.info_desc)).setGravity(Gravity.CENTER);
				((TextView) convertView.findViewById(R.id.info_desc)).setText(getString(R.string.lb_empty_data));
			}

			return convertView;
		}
	}

	private void addBarCode(String stockbarcode)
	{
		if (docworkstate == 0)
		{
			// The duplicate check scans the full list across all stocks with an exact string
			// match, so "123" already under another stock is rejected here too.
			for (int i = 0; i < stockbarcodes.size(); i++)
			{						
				if (stockbarcodes.get(i).getBarCode().equals(stockbarcode))
				{
					new AlertDialog.Builder(this)
					.setMessage(getString(R.string.msg_exist_barcode, stockbarcode))
					.setTitle(android.R.string.dialog_alert_title)
					.setPositiveButton(getString(R.string.lb_ok), null).setCancelable(false)
					.show();
					clearBarCodeControl();
					return;
				}				
			}

			try
			{
				// Only stages the addition; the list itself changes in the async pass started
				// below.
				tmpOper = TMP_OPER_ADD;
				tmpBarCode = new StockBarCodeInfo();
				tmpBarCode.setStockId(stockId);
				tmpBarCode.setBarCode(stockbarcode);
				tmpBarCode.setState(0);
			}
			catch (Exception e)
			{
				DisplayErrorHandler.displayError(this, e.toString());
			}

			// Clearing the box before starting the pass readies it for the next input.
			clearBarCodeControl();			
			initData_StartStage();
		}
		else
			clearBarCodeControl();			
	}

	private void clearBarCodeControl()
	{
		((EditText) findViewById(R.id.barcode_box)).setText("");
		
		// The handler posts to the calling UI thread; after 500 ms the box regains focus if it
		// lost it, so the next typed or entered barcode lands there.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() 
		{
			@Override
			public void run() 
			{
				if (!((EditText) findViewById(R.id.barcode_box)).isFocused())
				{
					((EditText) findViewById(R.id.barcode_box)).setFocusableInTouchMode(true);
					((EditText) findViewById(R.id.barcode_box)).requestFocus();
				}
			}
		}, 500);
	}
	
	private class barcodeTextWatcher implements TextWatcher 
	{
		public barcodeTextWatcher() 
		{
		}

		@Override
		public void afterTextChanged(Editable s) 
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int i,
				int j, int k) 
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int i,
				int j, int k) 
		{
			String tmpBarCode = s.toString(); 

			// Catches input that arrives as text ending in a newline; all newlines are stripped,
			// e.g. "4600\n" becomes "4600". The later clear triggers this method again with empty
			// text, which does nothing.
			if (tmpBarCode.endsWith("\n"))
			{
				if ((tmpBarCode.replaceAll("\n", "") != null)
						&& (tmpBarCode.replaceAll("\n", "").length() > 0)) 
				{
					addBarCode(tmpBarCode.replaceAll("\n", ""));
				}
			}			
		}		
	}

	private class barcodeEditorActionListener implements TextView.OnEditorActionListener
	{
		public barcodeEditorActionListener()
		{
		}

		@Override
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
		{
			boolean ret = false;
			
	        // IME next and done submit the box and are consumed; otherwise only a physical Enter
	        // key-down without Shift submits, and Shift+Enter passes through unconsumed.
	        if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE)
	        {
	        	ret = true;		
			    if ((((EditText) findViewById(R.id.barcode_box)).getText().toString() != null)
		    			&& (((EditText) findViewById(R.id.barcode_box)).getText().toString().length() > 0)) 
			    {
		    		addBarCode(((EditText) findViewById(R.id.barcode_box)).getText().toString());
			    }
	        }
	        else if (event != null)
	        {
		        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
		                (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
		        {
			    	if (!event.isShiftPressed())
			    	{
			    		ret = true;		
			    		if ((((EditText) findViewById(R.id.barcode_box)).getText().toString() != null)
				    			&& (((EditText) findViewById(R.id.barcode_box)).getText().toString().length() > 0)) 
					    {
				    		addBarCode(((EditText) findViewById(R.id.barcode_box)).getText().toString());
					    }			
			    	}
		        }
	        }
	        
	        return ret;
	    }
	}
	
	private void setSummaryInfo()
	{
		// Counted from the full list with the same stock-id test as the filter, so it equals the
		// number of displayed rows after a pass.
		stockQty = 0;		
		for (int i = 0; i < stockbarcodes.size(); i++)
			if (stockbarcodes.get(i).getStockId().equals(stockId))
				stockQty++;

		StringBuffer sbTotal = new StringBuffer();
		sbTotal.append(getString(R.string.lb_barcodes_summary_title));
		sbTotal.append(" ");
		// The count is shown with two decimals in the default locale, e.g. 3 becomes "3.00".
		sbTotal.append(String.format("%.2f", Double.valueOf(stockQty)));
		
		((TextView) findViewById(R.id.summary_info_title)).setText(sbTotal.toString());		
	}

	/**
	 * Changes the adapter only when its state differs from the request; returns true when it
	 * already matches, the enable or disable result otherwise, and false when the device has no
	 * adapter.
	 */
	public static boolean setBluetooth(boolean enable)
	{
	    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    boolean s = true;

	    if (bluetoothAdapter != null)
	    {
	    	boolean isEnabled = bluetoothAdapter.isEnabled();

	    	if (enable && !isEnabled)
	    		s = bluetoothAdapter.enable();
	    	else if(!enable && isEnabled)
	    		s = bluetoothAdapter.disable();
	    }
	    else
	    	s = false;
	    
	    return s;
	}
	
	public void startBarCodeScanner() 
	{
		IntentIntegrator scanIntegrator = new IntentIntegrator(this);
		// Launches the scan through the ZXing integration helper; the result comes back in
		// onActivityResult.
		scanIntegrator.initiateScan();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		// Returns null for results that are not scan results, which are then ignored; null
		// contents mean no barcode was read, reported as camera unavailable.
		IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanningResult != null) 
		{
			String scannedBarCode = scanningResult.getContents();
			if (scannedBarCode != null)
				addBarCode(scannedBarCode);
		    else
		    	Toast.makeText(this, R.string.msg_camera_unavailable,Toast.LENGTH_SHORT).show();
		}
	}

}
