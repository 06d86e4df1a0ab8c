/*
 * Lets the user edit one sale document for a point of sale: stock categories and items are loaded
 * from the local database on a background task, quantities, prices and money received are entered
 * for one of three order forms, and on confirmation everything is written back on a second
 * background task before the activity finishes with RESULT_OK. All loaded rows live in fullstock
 * as category rows followed by their items. The visible subset is copied into displayedstock for
 * the list adapter, and items with a positive quantity are kept in proceededstock, which is what
 * gets summed and saved. The database opened in onCreate stays open until the activity is
 * destroyed and neither task is still running. The list adapter is attached only after loading
 * finishes.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quanolin.android.mobilesop.R;
import com.quanolin.android.mobilesop.db.DBMain;
import com.quanolin.android.mobilesop.db.SpinnerDB;
import com.quanolin.android.mobilesop.dialogs.enterNumber;
import com.quanolin.android.mobilesop.preferences.SetupPreferencesActivity;
import com.quanolin.android.mobilesop.stock.StockObject;
import com.quanolin.android.mobilesop.utils.AppLocale;
import com.quanolin.android.mobilesop.utils.BatteryInfo;
import com.quanolin.android.mobilesop.utils.DeviceID;
import com.quanolin.android.mobilesop.utils.DeviceLocationManager;
import com.quanolin.android.mobilesop.utils.DisplayErrorHandler;
import com.quanolin.android.mobilesop.utils.NumberRound;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The managed-dialog calls (showDialog, removeDialog, onCreateDialog, onPrepareDialog) and
 * ProgressDialog used below are deprecated in the platform, hence the suppression.
 */
@SuppressWarnings("deprecation")
public class SaleOperationActivity extends Activity implements View.OnClickListener {
	
   /**
    * MSG_STOCK, MSG_EXT_PHOTO and MSG_BAR_CODE are request codes matched in onActivityResult.
    * MSG_MONEY_RECEIPT, MSG_STOCK_QTY and MSG_STOCK_PRICE are stored as the number dialog's
    * operation and pick the value it edits.
    */
   private final static int MSG_STOCK = 1;
   private final static int MSG_EXT_PHOTO = 2;
   private final static int MSG_MONEY_RECEIPT = 3;
   private final static int MSG_STOCK_QTY = 4;
   private final static int MSG_STOCK_PRICE = 5;
   private final static int MSG_BAR_CODE = 6;
   
   /**
    * Ids handed to showDialog/removeDialog for the two progress dialogs built in onCreateDialog.
    */
   private final static int DIALOG_DATALOADING_KEY = 0;
   private final static int DIALOG_DATASAVING_KEY = 1;
   
   /**
    * Id of the shared number-entry dialog; onPrepareDialog reloads its title and value on every
    * show, according to the operation set just before showDialog.
    */
   static final int DIALOG_ENTER_NUMBER_ID = 10;
   
   private TextView centerTitleText = null;
   private TextView leftTitleText = null;
   private TextView rightTitleText = null;
   
   private ListView operStockListView = null;
   /**
    * One listener serves the quantity area of every item row; the row's StockObject is read back
    * from the view tag that getView sets.
    */
   private final TransValuesOnClickListener transValuesListener = new TransValuesOnClickListener(this);
   
   /**
    * Opened in onCreate and used by both background tasks; closed only through closeDBIfIdle.
    */
   private DBMain mDataBase = null;
   
   private final EnterNumberOkOnClickListener enterNumberOkListener = new EnterNumberOkOnClickListener(this);  
   private final EnterNumberCancelOnClickListener enterNumberCancelListener = new EnterNumberCancelOnClickListener(this);
   /**
    * A single dialog object is reused for quantity, price and receipt entry. Callers set its tag
    * (the StockObject or null) and operation before showDialog, and EnterNumberOkOnClickListener
    * reads the same two values to decide where the entered number goes.
    */
   private final enterNumber dlgEnterNumber = new enterNumber(this, enterNumberOkListener, enterNumberCancelListener);
   
   /**
    * The Start flags are true from a task's onPreExecute until its onPostExecute. They block a
    * second launch of the same task and keep the database open. The Visible flags say whether that
    * task shows and removes its progress dialog.
    */
   private boolean sStartInitOperStockDataFlag = false;
   private boolean sVisibleInitOperStockDataFlag = false;
   private boolean sStartSaveOperStockDataFlag = false;
   private boolean sVisibleSaveOperStockDataFlag = false;
   /**
    * Set by the save task when its background work throws, and reset at the start of each save;
    * onPostExecute then keeps the activity open instead of finishing.
    */
   private boolean sSaveOperStockDataFailed = false;
   /**
    * Set in onDestroy so that a task finishing afterwards closes the database and skips all UI
    * work.
    */
   private boolean mDestroyed = false;
   
   private String posid = "";
   private String postitle = "";
   private String routeid = "";
   /**
    * opercode and opertype are copied into the document head on save.
    */
   private int opercode = 0;
   private int opertype = 0;
   private String operid = "";
   private String opername = "";
   /**
    * An empty docid means no stored document to read; on save a new document gets a fresh UUID
    * here.
    */
   private String docid = "";
   private String docnote = "";
   /**
    * docworkstate 1 on an existing document locks every item and lets Cancel leave without asking.
    * processStock applies changes only while it is 0.
    */
   private int docworkstate = 0;
   /**
    * When false, rows stored under docid are loaded at start and are deleted and rewritten on
    * save; when true a new docid is generated.
    */
   private boolean newoperation = true;
   
   /**
    * Flat list where each category row (object type 0) is followed by its items (type 1), in query
    * order. Categories without items are removed once loading ends.
    */
   private List<StockObject> fullstock = new ArrayList<StockObject>();
   /**
    * Rebuilt from the isVisible flags of fullstock by updateDisplayedValues; list positions index
    * into this list.
    */
   private List<StockObject> displayedstock = new ArrayList<StockObject>();
   /**
    * Items that have a positive quantity in any form, plus, on load, every item that already has a
    * row in the stored document. It holds the same objects as fullstock.
    */
   private List<StockObject> proceededstock = new ArrayList<StockObject>();
   /**
    * Both lists are replaced as a whole when their editing activity returns, and are inserted row
    * by row on save.
    */
   private ArrayList<ExtFileInfo> extfiles = new ArrayList<ExtFileInfo>();
   private ArrayList<StockBarCodeInfo> stockbarcodes = new ArrayList<StockBarCodeInfo>();
   /**
    * Lowercase search text matched as a substring of each item's lowercased description; empty
    * means every item matches.
    */
   private String mCurTextFilter = "";
   
   /**
    * Order forms read from orders_form in onCreate. Their codes are parsed as integers and
    * compared with current_form and sale_form.
    */
   private ArrayList<SpinnerDB> orderForms = null;
   /**
    * Selects which of each stock object's three transaction slots (the _byForm accessors) is shown
    * and edited, and which column group of the document receives the saved values.
    */
   private int current_form = 1;
   /**
    * Form detected while loading an existing document, 0 when no loaded item has any quantity.
    */
   private int sale_form = 0;
   /**
    * setSummaryInfo recomputes the total and VAT pair for current_form, and the receipt dialog
    * edits the received value for current_form. The save writes the four unsuffixed values into
    * the column group chosen by current_form.
    */
   private double oper_total = 0;
   private double oper_vat = 0;
   private double oper_discount = 0;
   private double oper_received = 0;
   private double oper_total_2 = 0;
   private double oper_vat_2 = 0;
   private double oper_discount_2 = 0;
   private double oper_received_2 = 0;
   private double oper_total_3 = 0;
   private double oper_vat_3 = 0;
   private double oper_discount_3 = 0;
   private double oper_received_3 = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A custom title has to be requested before setContentView; setFeatureInt then fills it
		// with the title layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.sale_operation);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.sale_operation_title);
		
		centerTitleText = (TextView)findViewById(R.id.title_center);
		leftTitleText = (TextView)findViewById(R.id.title_left);
		rightTitleText = (TextView)findViewById(R.id.title_right);
		
		findViewById(R.id.btProceed).setOnClickListener(this);
		// Proceed stays disabled until initOperStockData_FinishStage or processStock enables it.
		findViewById(R.id.btProceed).setEnabled(false);
		findViewById(R.id.btCancel).setOnClickListener(this);
		
		findViewById(R.id.btExtPhoto).setOnClickListener(this);
		
		findViewById(R.id.btMoneyReceipt).setOnClickListener(this);
		findViewById(R.id.btMinMax).setOnClickListener(this);
		findViewById(R.id.btBarCode).setOnClickListener(this);
		
		((EditText)findViewById(R.id.search_box)).addTextChangedListener(new searchTextWatcher());
		findViewById(R.id.btSearchClear).setOnClickListener(this);
		
		operStockListView = (ListView)findViewById(R.id.stock_list);
		operStockListView.setOnItemClickListener(new StockListOnItemClickListener(this));
		
		// Opened synchronously so the forms query below and the background load can use it right
		// away.
		mDataBase = new DBMain(this);
		mDataBase.openDB();
		
		Intent data = getIntent();
		
        // Missing extras give null strings, opertype 1, opercode 0, docworkstate 0 and
        // newoperation true.
        routeid = data.getStringExtra("routeid");
		posid = data.getStringExtra("posid");
		postitle = data.getStringExtra("postitle");
		opertype = data.getIntExtra("opertype", 1);
		opercode = data.getIntExtra("opercode", 0);
		operid = data.getStringExtra("operid");
		opername = data.getStringExtra("opername");
		docid = data.getStringExtra("docid");
		docworkstate = data.getIntExtra("docworkstate", 0);
		docnote =  data.getStringExtra("docnote");
		newoperation =  data.getBooleanExtra("newoperation",true);
		
    	centerTitleText.setText(opername);
    	leftTitleText.setText("");
    	rightTitleText.setText("");
    	((TextView)findViewById(R.id.customer_title)).setText(postitle);  
    	
    	// Forms are read on the UI thread before the load starts, so initOperStockData_FinishStage
    	// can find the spinner position of the detected form.
    	orderForms = new ArrayList<SpinnerDB>();
   	 	Cursor formsCur = mDataBase.querySQL("SELECT code, name FROM orders_form");
   	 	if ( formsCur.moveToFirst() ) {
   	 		do {
   	 			orderForms.add(new SpinnerDB(formsCur.getString(0), formsCur.getString(1)));
   	 		} while (formsCur.moveToNext());
   	 	}
   	 	formsCur.close();
   	 	
   	 	ArrayAdapter<SpinnerDB> adapter = new ArrayAdapter<SpinnerDB> (this, R.layout.spinner_forms_item, orderForms);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner s = (Spinner) findViewById(R.id.spForms);
        // The spinner lists forms in query order; the save task reads its selected position to set
        // current_form.
        s.setAdapter(adapter);
        
		
        // Starts the background load; the list gets its adapter only in
        // initOperStockData_FinishStage.
        initOperStockData_StartStage();
        
        // The fake-location check runs here with true and again on confirm and save with false,
        // whenever the preference value is positive.
        if ( SetupPreferencesActivity.getBlockFakeGPS(this) > 0 ) {
        	DeviceLocationManager.checkFakeGPS(this, true);
        }
        		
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
		// Closes the database opened in onCreate, or, while a task still runs, when it ends.
		mDestroyed = true;
		closeDBIfIdle();
		super.onDestroy();
	}

	/**
	 * Whichever comes last closes the database: onDestroy while both tasks are idle, or the
	 * onPostExecute of the last running task. For example, if the user backs out during a save,
	 * onDestroy skips the close and the save's onPostExecute performs it.
	 */
	private void closeDBIfIdle() {
		if (mDestroyed && !sStartInitOperStockDataFlag && !sStartSaveOperStockDataFlag) mDataBase.closeDB();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btProceed) {
        	// With no processed item the button does nothing, even though processStock may have
        	// enabled it.
        	if ( proceededstock.size() > 0 ) {
        		ConfirmDialog();
        	}
		} else if (id == R.id.btCancel) {
        	// Leaves without asking when the document is an existing one in state 1, or when no
        	// item and no file has been entered; otherwise the user has to confirm the discard.
        	if ( ( !newoperation && docworkstate == 1 ) || ( proceededstock.size() <= 0 && extfiles.size() <= 0 ) ) {
        		cancelOperStockData();
        	} else {
        		showCancelDialog();
        	}        	
		} else if (id == R.id.btExtPhoto) {
        	StartExtPhotoFiles();
		} else if (id == R.id.btMoneyReceipt) {
        	showMoneyReceipt();
		} else if (id == R.id.btMinMax) {
        	MinMaxGroups();
		} else if (id == R.id.btSearchClear) {
        	// Clearing the field also fires the text watcher. The filter is reset explicitly and
        	// the list refreshed here either way.
        	mCurTextFilter = "";
        	((EditText)findViewById(R.id.search_box)).setText("");
        	setItemVisibility();
        	updateDisplayedValues();
		} else if (id == R.id.btBarCode) {
        	// The scan result comes back through onActivityResult and is put into the search box.
        	startBarCodeScanner();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.operationactivity_menu_ext_1, menu);
        return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is ignored; only the two known items are consumed, and any other
		// item returns false.
		super.onOptionsItemSelected(item);
	    
		int itemId = item.getItemId();
		if (itemId == R.id.menu_ext_photo) {
        	StartExtPhotoFiles();
		} else if (itemId == R.id.menu_money_receipt) {
        	showMoneyReceipt();
		} else {
            return false;
		}
	    return true;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The returned object replaces the entry with the same id in all lists through
        // processStock.
        if ( requestCode  == MSG_STOCK && resultCode == RESULT_OK ) {
        	StockObject stock = data.getParcelableExtra("com.quanolin.android.mobilesop.stock.StockObject");
			processStock(stock);
      	}
        if ( requestCode  == MSG_EXT_PHOTO && resultCode == RESULT_OK ) {
        	try {
        		// The returned list replaces extfiles. A failure, such as a missing extra, is
        		// shown through DisplayErrorHandler and leaves the current list untouched only if
        		// it throws before the clear.
        		ArrayList<ExtFileInfo> tmpextfiles = data.getParcelableArrayListExtra("com.quanolin.android.mobilesop.operations.ExtFileInfo");
        		
        		extfiles.clear();
        		for ( int i=0; i<tmpextfiles.size(); i++ ) {
        			extfiles.add(tmpextfiles.get(i));
        		}
        		
        	} catch (Exception e) {
        		DisplayErrorHandler.displayError(this, e.toString());
        	}
        }
        if ( requestCode  == MSG_BAR_CODE && resultCode == RESULT_OK ) {
        	try {
        		// The barcode screen returns the full barcode list for the document plus the id of
        		// the item it was opened for and an integer count, which becomes that item's
        		// quantity in the current form.
        		ArrayList<StockBarCodeInfo> tmpStockBarCodes = data.getParcelableArrayListExtra("com.quanolin.android.mobilesop.operations.StockBarCodeInfo");
        		String stockId = data.getStringExtra("stockid");
        		int stockQty = data.getIntExtra("stockqty", 0);
        		
        		stockbarcodes.clear();
        		for ( int i=0; i<tmpStockBarCodes.size(); i++ ) {
        			stockbarcodes.add(tmpStockBarCodes.get(i));
        		}
        		
        		// The barcode list is already replaced at this point; an id not found in fullstock
        		// changes no quantity.
        		StockObject stock = getStockById(stockId);
        		
        		if ( stock != null ) {
        			// The same rounding as in the quantity dialog: three decimals for the
        			// fractional unit rules, whole numbers otherwise.
        			double enteredQty = (double)stockQty; 
 	        		if ( stock.getUnits().equals("1") || stock.getUnits().equals("2") || ( stock.getUnits().equals("4") && stock.getType().equals("0") ) ) {
 	        			enteredQty = NumberRound.doubleRound(enteredQty, 3);
 	        		} else {
 	        			enteredQty = NumberRound.doubleRound(enteredQty, 0);
 	        		}
 	           	 	stock.setTransQty_byForm(enteredQty, current_form);
 	           	 	// The total is qty × price rounded to 2 decimals. VAT is taken out of that
 	           	 	// VAT-inclusive total as total × rate / (rate + 100); for example 120.00 at
 	           	 	// rate 20 gives 2400 / 120 = 20.00.
 	           	 	stock.setTransTotal_byForm( NumberRound.doubleMultiplicationRound(new double[]{stock.getTransQty_byForm(current_form), stock.getTransPrice_byForm(current_form)},2), current_form);
 	    			stock.setTransVat_byForm( NumberRound.doubleDivisionRound(new double[]{NumberRound.doubleMultiplicationRound(new double[]{stock.getTransTotal_byForm(current_form), stock.getVatValue()},2), NumberRound.doubleAdditionRound(new double[]{stock.getVatValue(),100},2)},2), current_form);
	    			
        			processStock(stock);
	    		}
        	} catch (Exception e) {
        		DisplayErrorHandler.displayError(this, e.toString());
        	}
        	
        } else if ( requestCode == IntentIntegrator.REQUEST_CODE ) {
        	IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

            if (scanningResult != null) {
                String scannedBarCode = scanningResult.getContents();
                if ( scannedBarCode != null ) {
                	// Setting the text fires searchTextWatcher, which lowercases the code into
                	// mCurTextFilter and refilters the list.
                	mCurTextFilter = scannedBarCode;
    	        	((EditText)findViewById(R.id.search_box)).setText(mCurTextFilter);
                } else {
                	// A result with no contents is reported as the camera being unavailable.
                	Toast toast = Toast.makeText(this, R.string.msg_camera_unavailable, Toast.LENGTH_SHORT);
            	    toast.show();
                }
            }
        }
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Same rule as the Cancel button. Only the first key-down is handled, so auto-repeat does
	    // not open several dialogs, and returning true stops the default back handling from
	    // finishing the activity.
	    if ( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 ) {
	    	if ( ( !newoperation && docworkstate == 1 ) || ( proceededstock.size() <= 0 && extfiles.size() <= 0 ) ) {
        		cancelOperStockData();
        	} else {
        		showCancelDialog();
        	}
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The dialog is not cancelable, so the user must choose. The positive button discards the
	 * entries through cancelOperStockData, and the negative one keeps the user on the screen.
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
	
	private final class SaveOnClickListener implements DialogInterface.OnClickListener {
 	
 		public SaveOnClickListener() {
 		}
 	
 		@Override
 	    public void onClick(DialogInterface dialog, int which) {
 			cancelOperStockData();
 		}
 	}

 	private final class CancelOnClickListener implements DialogInterface.OnClickListener {
 	
 		public CancelOnClickListener() {
 		}
 	
 		@Override
 	    public void onClick(DialogInterface dialog, int which) {
 		}
 	}
	 	
 	/**
 	 * Finishes with RESULT_CANCELED and no data; nothing is written to the database.
 	 */
 	private void cancelOperStockData() {
 		setResult(RESULT_CANCELED, null);
         finish();
 		
 	}
	
	/**
	 * Resets the lists and the detected form before loading. The visible flag makes the task show
	 * its progress dialog. If a load is already running, only the flag changes.
	 */
	private void initOperStockData_StartStage() {
		
    	fullstock.clear();
    	proceededstock.clear();
    	extfiles.clear();
    	sale_form = 0;
    	
    	sVisibleInitOperStockDataFlag = true;
    	if ( !sStartInitOperStockDataFlag ) {
    		new InitOperStockData().execute();
    	}		
	}

	/**
	 * doInBackground does the database reads, and the pre- and post-steps run on the UI thread. An
	 * exception clears all three stock lists and is shown through publishProgress, so the finish
	 * stage still runs and the list shows its empty placeholder.
	 */
	private class InitOperStockData extends AsyncTask<String, String, Void> {
	 	
    	protected Void doInBackground(String... params) {
    		try {
    			initOperStockData_AsyncStage();
    		} catch (Exception e) {
    			fullstock.clear();
    			displayedstock.clear();
    			proceededstock.clear();
    			publishProgress(new String[] {getString(R.string.err_InitOperationDataUnknownException),e.toString()});
    		}
    		return null;
    	}
    	
    	protected void onProgressUpdate(String... progress) {
    		log(progress[0],progress[1]);
    	}

	    protected void onPreExecute() {
	        super.onPreExecute();
	        // Set on the UI thread before the background work, so the adapter's getCount and
	        // getView show a single placeholder row while loading.
	        sStartInitOperStockDataFlag = true;
	        
	        if (sVisibleInitOperStockDataFlag) showDialog(DIALOG_DATALOADING_KEY);
	    }

	    protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
	        sStartInitOperStockDataFlag = false;
	        // After onDestroy, the database is closed if the save task is idle too, and no UI is
	        // touched.
	        if (mDestroyed) { closeDBIfIdle(); return; }
	        if (sVisibleInitOperStockDataFlag) removeDialog(DIALOG_DATALOADING_KEY);
	        initOperStockData_FinishStage();
	    }
	}
	
	/**
	 * Runs on the background thread and fills fullstock, proceededstock, displayedstock, extfiles,
	 * stockbarcodes and the received amounts, which initOperStockData_FinishStage then presents.
	 */
	private void initOperStockData_AsyncStage() {
		
	    double tmpReceived = 0;
	    
	    // For a stored document, the received amounts of all three forms come from its head row. A
	    // missing row leaves them at 0.
	    if ( !"".equals(docid.trim()) ) {
	    	 
	      	 Cursor cursorOper = mDataBase.querySQL("SELECT * FROM operations_doc_head WHERE docid = '"+sqlEscape(docid)+"'");
	      	 if ( cursorOper.moveToFirst() ) {
	     		tmpReceived = cursorOper.getDouble(cursorOper.getColumnIndex("received"));
	     		
	     		oper_received = tmpReceived;
	     		
	     		oper_received_2 = cursorOper.getDouble(cursorOper.getColumnIndex("received2"));
	     		oper_received_3 = cursorOper.getDouble(cursorOper.getColumnIndex("received3"));
	      	 }
	     	 cursorOper.close(); 
		    
	    }
			        
		// Categories are read in code order. Each is added as a type-0 row with an empty parent,
		// then its items are added with the category id as parent, so fullstock keeps each
		// category's items right after it.
		Cursor cursorCategory = mDataBase.querySQL("SELECT categoryid, name, code FROM stock_categories ORDER BY code");
    	if ( cursorCategory.moveToFirst() ) {
    		do {
    			
    			 String categoryId = cursorCategory.getString(cursorCategory.getColumnIndex("categoryid"));
    			 fullstock.add(new StockObject(
                 		0,
                 		"",
                 		categoryId,
                 		cursorCategory.getString(cursorCategory.getColumnIndex("code")),
    					cursorCategory.getString(cursorCategory.getColumnIndex("name")),
   						""
           		));
    			 
    			 String selectStockSQL = 
    	            	"SELECT " +
    		            			  	"s.stockid, " +
    		            			  	"s.code, " +
    		            			  	"s.desc, " +
    		            			  	"s.categoryid, " +
    		            			  	"s.analcode, " +
    		            			  	"s.vatid, " +
    		            			  	"s.vatvalue, " +
    		            			  	"s.price, " +
    		            			  	"s.price2, " +
    		            			  	"s.price3, " +
    		            			  	"s.quantity, " +
    		            			  	"s.factqty, " +
    		            			  	"s.packsize, " +
    		            			  	"s.packdesc, " +
    		            			  	"s.units, " +
    		            			  	"s.type, " +
    		            			  	"s.sortline " +
    		            			  "FROM stock s " +
    		            			  "WHERE s.categoryid = '"+sqlEscape(categoryId)+"' ORDER BY s.sortline";
    			 
    			 // Items of one category, in sortline order.
    			 Cursor cursorStock = mDataBase.querySQL(selectStockSQL);
    			 
    		 	if ( cursorStock.moveToFirst() ) {
    	     		do {		
    	     			
    	     			// The stored line for this item is looked up only for an existing
    	     			// document; for a new one the cursor stays null.
    	     			Cursor cursorStockDocVal = null;
    	     			String stockId = cursorStock.getString(cursorStock.getColumnIndex("stockid")); 			
    	     			if ( !newoperation && docid.length() > 0 ) {
    	     				cursorStockDocVal = mDataBase.querySQL("SELECT * FROM operations_doc_items WHERE itemid = '" + sqlEscape(stockId) + "' AND docid = '"+sqlEscape(docid)+"'");
    	     			}
    	     			
    	     			StockObject tmpStock = new StockObject(
    	        		 			1,
    	        		 			categoryId,
    	        		 			stockId,
    	        		 			cursorStock.getString(cursorStock.getColumnIndex("code")),
    	                     		cursorStock.getString(cursorStock.getColumnIndex("desc")),
    	                     		cursorStock.getString(cursorStock.getColumnIndex("analcode"))
    	               	);
    	     			
    	     			tmpStock.setVatId(cursorStock.getString(cursorStock.getColumnIndex("vatid")));
    	     			tmpStock.setVatValue( cursorStock.getDouble(cursorStock.getColumnIndex("vatvalue")) );
    	     			tmpStock.setQty( cursorStock.getDouble(cursorStock.getColumnIndex("quantity")) );
    	     			tmpStock.setFactQty( cursorStock.getDouble(cursorStock.getColumnIndex("factqty")) );
    					tmpStock.setPackSize( cursorStock.getDouble(cursorStock.getColumnIndex("packsize")) );
    					tmpStock.setPackDesc( cursorStock.getString(cursorStock.getColumnIndex("packdesc")) );
    					tmpStock.setUnits( cursorStock.getString(cursorStock.getColumnIndex("units")) );
    					tmpStock.setType( cursorStock.getString(cursorStock.getColumnIndex("type")) );
    					// Each of the three price levels goes through StockObject.getStockPrice
    					// with the point of sale, the item, its category, the base price from the
    					// stock row and the level number 1 to 3. The transaction prices start as
    					// those values rounded to 2 decimals.
    					tmpStock.setPrice( StockObject.getStockPrice(mDataBase, posid, stockId, categoryId, cursorStock.getDouble(cursorStock.getColumnIndex("price")), 1) );
    					tmpStock.setPrice2( StockObject.getStockPrice(mDataBase, posid, stockId, categoryId, cursorStock.getDouble(cursorStock.getColumnIndex("price2")), 2) );
    					tmpStock.setPrice3( StockObject.getStockPrice(mDataBase, posid, stockId, categoryId, cursorStock.getDouble(cursorStock.getColumnIndex("price3")), 3) );
    					tmpStock.setTransPrice( NumberRound.doubleRound(tmpStock.getPrice(), 2) );
    					tmpStock.setTransPrice2( NumberRound.doubleRound(tmpStock.getPrice2(), 2) );
    					tmpStock.setTransPrice3( NumberRound.doubleRound(tmpStock.getPrice3(), 2) );
    					
    					// A stored line overrides the transaction values of all three forms. The
    					// item then joins proceededstock even when all its stored quantities are
    					// zero.
    					if ( !newoperation && docid.length() > 0 && cursorStockDocVal != null && cursorStockDocVal.getCount() > 0 && cursorStockDocVal.moveToFirst() ) {
    		     			tmpStock.setTransQty( cursorStockDocVal.getDouble(cursorStockDocVal.getColumnIndex("qty")) );
        					tmpStock.setTransPrice( cursorStockDocVal.getDouble(cursorStockDocVal.getColumnIndex("price")) ); 
        					tmpStock.setTransPriceId( cursorStockDocVal.getString(cursorStockDocVal.getColumnIndex("priceid")) ); 
        					tmpStock.setTransTotal( cursorStockDocVal.getDouble(cursorStockDocVal.getColumnIndex("total")) ); 
        					tmpStock.setTransVat( cursorStockDocVal.getDouble(cursorStockDocVal.getColumnIndex("vat")) ); 
        					tmpStock.setTransDiscount( cursorStockDocVal.getDouble(cursorStockDocVal.getColumnIndex("discount")) ); 
        					tmpStock.setTransQty2( cursorStockDocVal.getDouble(cursorStockDocVal.getColumnIndex("qty2")) );
        					tmpStock.setTransPrice2( cursorStockDocVal.getDouble(cursorStockDocVal.getColumnIndex("price2")) ); 
        					tmpStock.setTransPriceId2( cursorStockDocVal.getString(cursorStockDocVal.getColumnIndex("priceid2")) ); 
        					tmpStock.setTransTotal2( cursorStockDocVal.getDouble(cursorStockDocVal.getColumnIndex("total2")) ); 
        					tmpStock.setTransVat2( cursorStockDocVal.getDouble(cursorStockDocVal.getColumnIndex("vat2")) ); 
        					tmpStock.setTransDiscount2( cursorStockDocVal.getDouble(cursorStockDocVal.getColumnIndex("discount2")) );
        					tmpStock.setTransQty3( cursorStockDocVal.getDouble(cursorStockDocVal.getColumnIndex("qty3")) );
        					tmpStock.setTransPrice3( cursorStockDocVal.getDouble(cursorStockDocVal.getColumnIndex("price3")) ); 
        					tmpStock.setTransPriceId3( cursorStockDocVal.getString(cursorStockDocVal.getColumnIndex("priceid3")) ); 
        					tmpStock.setTransTotal3( cursorStockDocVal.getDouble(cursorStockDocVal.getColumnIndex("total3")) ); 
        					tmpStock.setTransVat3( cursorStockDocVal.getDouble(cursorStockDocVal.getColumnIndex("vat3")) ); 
        					tmpStock.setTransDiscount3( cursorStockDocVal.getDouble(cursorStockDocVal.getColumnIndex("discount3")) );
        					
        					if ( docworkstate == 1 ) {
        						tmpStock.setCanChange(false);
        					}
        	     			
        	     			proceededstock.add(tmpStock);
    			    	 }
    					if ( cursorStockDocVal != null ) {
    						cursorStockDocVal.close();
    					}
    					
    					// For an existing document in state 1, every item is locked, not only
    					// those with a stored line.
    					if ( !newoperation && docworkstate == 1 ) {
    						tmpStock.setCanChange(false);
    					}
    					
    					fullstock.add(tmpStock);
        	    	 
        		 	} while (cursorStock.moveToNext());
        		} 
        		cursorStock.close();  
    			
    		} while (cursorCategory.moveToNext());
		} 
		cursorCategory.close();
		
		// The form is taken from the first item, in list order, with a positive quantity, checking
		// forms 1, 2, 3 in turn. For example, if that item has qty 0 and qty2 3, then sale_form is
		// 2 and the scan stops.
		for ( int i=0; i<fullstock.size(); i++ ) {
			if ( fullstock.get(i).getObjectType() == 1 ) {
				if ( fullstock.get(i).getTransQty() > 0 ) {
					sale_form = 1;
				} else if ( fullstock.get(i).getTransQty2() > 0 ) {
					sale_form = 2;
				} else if ( fullstock.get(i).getTransQty3() > 0 ) {
					sale_form = 3;
				}
				
				if ( sale_form > 0 ) { 
					break;
				}
			}
		}
		
		// For a document saved under form 2 or 3, that form's values and received amount are
		// copied into the unsuffixed fields.
		if ( sale_form > 1 ) {
			if ( sale_form == 2 ) {
				oper_received = oper_received_2;
			} else if ( sale_form == 3 ) {
				oper_received = oper_received_3;
			}
			
			for ( int i=0; i<fullstock.size(); i++ ) {
				if ( fullstock.get(i).getObjectType() == 1 ) {
					StockObject tmpStock = fullstock.get(i);
					
					if ( sale_form == 2 ) {
						tmpStock.setTransQty(tmpStock.getTransQty2());
						tmpStock.setTransPrice(tmpStock.getTransPrice2());
						tmpStock.setTransPriceId(tmpStock.getTransPriceId2());
						tmpStock.setTransTotal(tmpStock.getTransTotal2());
						tmpStock.setTransVat(tmpStock.getTransVat2());
						tmpStock.setTransDiscount(tmpStock.getTransDiscount2());
					} else if ( sale_form == 3 ) {
						tmpStock.setTransQty(tmpStock.getTransQty3());
						tmpStock.setTransPrice(tmpStock.getTransPrice3());
						tmpStock.setTransPriceId(tmpStock.getTransPriceId3());
						tmpStock.setTransTotal(tmpStock.getTransTotal3());
						tmpStock.setTransVat(tmpStock.getTransVat3());
						tmpStock.setTransDiscount(tmpStock.getTransDiscount3());
					}
				}
			}
		}
    	
    	// Walks backwards so that removing an entry does not shift entries still to be checked. A
    	// category stays only if some entry has it as parent.
    	for ( int i=fullstock.size()-1; i>=0; i-- ) {
    		if ( fullstock.get(i).getObjectType() == 0 ) {
    			if ( !haveChild(fullstock.get(i)) ) {
    				fullstock.remove(i);
    			}
    		}
    	}
    	
    	// Rows are shown according to the visibility StockObject gives them on creation; filtering
    	// and collapsing change it later.
    	displayedstock.clear();
    	for ( int i=0; i<fullstock.size(); i++ ) {
    		if ( fullstock.get(i).isVisible() ) {
    			displayedstock.add(fullstock.get(i));
    		}
    	}
    	
    	// Attached files and item barcodes are only stored for existing documents, so they are
    	// read only in that case.
    	if ( !newoperation && docid.length() > 0 ) {
    		Cursor cursorExtFiles = mDataBase.querySQL("SELECT * FROM operations_doc_extfiles WHERE docid = '"+sqlEscape(docid)+"' ");
    		if ( cursorExtFiles.moveToFirst() ) {
    			do {
    				ExtFileInfo tempExtFile = new ExtFileInfo();
    				tempExtFile.setFilePath(cursorExtFiles.getString(cursorExtFiles.getColumnIndex("filename")));
    				tempExtFile.setFileState(cursorExtFiles.getInt(cursorExtFiles.getColumnIndex("workstate")));
    				extfiles.add(tempExtFile);
    			} while (cursorExtFiles.moveToNext());
    		} 
    		cursorExtFiles.close();
    	}
    	
    	if ( !newoperation && docid.length() > 0 ) {
    		Cursor cursorBarCodes = mDataBase.querySQL("SELECT * FROM operations_doc_stockbrcodes WHERE docid = '"+sqlEscape(docid)+"' ");
    		if ( cursorBarCodes.moveToFirst() ) {
    			do {
    				StockBarCodeInfo tempStockBarCode = new StockBarCodeInfo();
    				tempStockBarCode.setStockId(cursorBarCodes.getString(cursorBarCodes.getColumnIndex("stockid")));
    				tempStockBarCode.setBarCode(cursorBarCodes.getString(cursorBarCodes.getColumnIndex("barcode")));
    				tempStockBarCode.setState(cursorBarCodes.getInt(cursorBarCodes.getColumnIndex("workstate")));
    				stockbarcodes.add(tempStockBarCode);
    			} while (cursorBarCodes.moveToNext());
    		}
    		cursorBarCodes.close();
    	}
	}
	
	/**
	 * Runs on the UI thread once loading is done. It selects the detected form, decides whether
	 * Proceed is enabled, attaches the adapter and fills the summary line.
	 */
	private void initOperStockData_FinishStage() {
		sVisibleInitOperStockDataFlag = false;
		
		if ( sale_form > 1 ) {
			for ( int i=0; i<orderForms.size(); i++ ) {
	        	// The form code is parsed as an integer; a non-numeric code throws
	        	// NumberFormatException here.
	        	if ( Integer.parseInt(orderForms.get(i).id) == sale_form ) {
	        		((Spinner)findViewById(R.id.spForms)).setSelection(i);
	        		break;
	        	}
	        }
		}		
		
		// Proceed is enabled only for an editable document that already has processed items.
		if ( ( newoperation || docworkstate != 1 ) && proceededstock.size() > 0 ) {
    		findViewById(R.id.btProceed).setEnabled(true);
    	}
		
		// The adapter is attached only now, so the list never reads the lists while the background
		// task fills them.
		operStockListView.setAdapter(new OperStockAdapter(this));
		setSummaryInfo();
	}
	
	private class OperStockAdapter extends BaseAdapter {

		private Context mContext;
	    private LayoutInflater mInflater;
	    
	    public OperStockAdapter(Context context) {
	        mContext = context;
	        mInflater = LayoutInflater.from(context);
	    }
    	
        public int getCount() {
        	// Always reports at least one row: while loading, or when nothing is displayed, that
        	// row is the placeholder built in getView.
        	return sStartInitOperStockDataFlag || displayedstock.size() == 0 ? 1 : displayedstock.size();
        }

        public Object getItem(int position) {
            return displayedstock.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Picks one of three layouts per row: placeholder, item (highlighted when processed) or
         * category. A recycled view is reused only if its root id matches the layout needed;
         * otherwise a new one is inflated.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
        	
        	try {
        		
        		// Placeholder row showing the empty-data text, with all value areas hidden.
        		if ( sStartInitOperStockDataFlag || position >= displayedstock.size()  ) {
            		
            		if ( convertView == null ) {
            	        convertView = mInflater.inflate(R.layout.sale_operation_result, null);
                    } else {
                    	if ( convertView.getId() != R.id.sale_operation_result ) {
                    		convertView = mInflater.inflate(R.layout.sale_operation_result, null);
                    	}
                    }
                    
            	    ((TextView)convertView.findViewById(R.id.info_desc)).setGravity(Gravity.CENTER_HORIZONTAL);
            	    ((TextView)convertView.findViewById(R.id.info_desc)).setText(getString(R.string.lb_empty_data));
                    
                    ((TextView)convertView.findViewById(R.id.info_value)).setVisibility(View.GONE);
            	    ((TextView)convertView.findViewById(R.id.info_available)).setVisibility(View.GONE);
            	    
            	    ((LinearLayout)convertView.findViewById(R.id.sale_operation_result_divider)).setVisibility(View.GONE);
            	    ((LinearLayout)convertView.findViewById(R.id.sale_operation_result_trans)).setVisibility(View.GONE);            	    
            		
            	} else {
        	
	        		StockObject stock = displayedstock.get(position);
	        		
	          		if ( stock != null ) {
	                	
		                if ( stock.getObjectType() == 1 ) {
		                	
		                	if ( convertView == null ) {
		                		
		                		// Processed items use the highlighted layout, so entries with
		                		// quantities stand out.
		                		if ( isProcessed(stock) ) {
		                			convertView = mInflater.inflate(R.layout.sale_operation_result_highlited, null);
		                		} else {
		                			convertView = mInflater.inflate(R.layout.sale_operation_result, null);
		                		}
		                		
		                    } else {
		                    	if ( isProcessed(stock) ) {
		                    		if (convertView.getId() != R.id.sale_operation_result_highlited) {
		                    			convertView = mInflater.inflate(R.layout.sale_operation_result_highlited, null);
		                    		}
		                    	} else {
		                    		if (convertView.getId() != R.id.sale_operation_result) {
		                    			convertView = mInflater.inflate(R.layout.sale_operation_result, null);
		                    		}
		                    	}
		                    }
		                	
		                	((TextView)convertView.findViewById(R.id.info_desc)).setGravity(Gravity.LEFT);
		                	((TextView)convertView.findViewById(R.id.info_value)).setVisibility(View.VISIBLE);
		            	    ((TextView)convertView.findViewById(R.id.info_available)).setVisibility(View.VISIBLE);
		            	    
		            	    ((LinearLayout)convertView.findViewById(R.id.sale_operation_result_divider)).setVisibility(View.VISIBLE);
		            	    ((LinearLayout)convertView.findViewById(R.id.sale_operation_result_trans)).setVisibility(View.VISIBLE);            	            	    
		            	    ((LinearLayout)convertView.findViewById(R.id.sale_operation_result_trans)).setOnClickListener(transValuesListener); 
		            	    ((LinearLayout)convertView.findViewById(R.id.sale_operation_result_trans)).setTag(stock);
		            	    
			                ((TextView)convertView.findViewById(R.id.info_desc)).setText(stock.getDesc());
		            	    ((TextView)convertView.findViewById(R.id.info_value)).setText(getString(R.string.lb_stock_price)+" "+String.format("%.2f", stock.getTransPrice_byForm(current_form)));
		            	    
		            	    // Fractional quantities are shown for unit types 1, 2 and for 4 with type 0
		            	    if ( stock.getUnits().equals("1") || stock.getUnits().equals("2") || ( stock.getUnits().equals("4") && stock.getType().equals("0") ) ) {
		            	    	((TextView)convertView.findViewById(R.id.info_available)).setText(getString(R.string.lb_order_stock_available)+" "+String.format("%.3f", stock.getQty()));
			            	} else {
			            		((TextView)convertView.findViewById(R.id.info_available)).setText(getString(R.string.lb_order_stock_available)+" "+String.format("%.0f", stock.getQty()));
			            	}
		            	    
		            	    // Quantity is shown with three decimals or none, under the same unit
		            	    // rule used for rounding entries.
		            	    if ( stock.getUnits().equals("1") || stock.getUnits().equals("2") || ( stock.getUnits().equals("4") && stock.getType().equals("0") ) ) {
		            	    	((TextView)convertView.findViewById(R.id.trans_qty)).setText(String.format("%.3f", stock.getTransQty_byForm(current_form)));
			            	} else {
			            		((TextView)convertView.findViewById(R.id.trans_qty)).setText(String.format("%.0f", stock.getTransQty_byForm(current_form)));
			            	}
		            	    ((TextView)convertView.findViewById(R.id.trans_total)).setText(String.format("%.2f", stock.getTransTotal_byForm(current_form)));
		            	    
		                } else if ( stock.getObjectType() == 0 ) {
		                	
		                	if ( convertView == null ) {
		                		convertView = mInflater.inflate(R.layout.sale_operation_category_result, null);
		                    } else {
		                    	if (convertView.getId() != R.id.sale_operation_category_result) {
		                    		convertView = mInflater.inflate(R.layout.sale_operation_category_result, null);
		                    	}
		                    }
		                    
		                    ((TextView)convertView.findViewById(R.id.info_desc)).setText(stock.getDesc());
		                    
		                    // Collapsed categories show the maximized expander icon and expanded
		                    // ones the minimized icon.
		                    if ( stock.isCollapsed() ) {
		                    	((ImageView)convertView.findViewById(R.id.stateImage)).setImageResource(R.drawable.expander_ic_maximized);
		                    } else {
		                    	((ImageView)convertView.findViewById(R.id.stateImage)).setImageResource(R.drawable.expander_ic_minimized);
		                    }
		                    
		                }
	                }
            	}	
        		
        	} catch (Exception e) {
        		
        		// Any failure while binding a row yields the placeholder row, so one bad entry
        		// does not break the whole list.
        		if ( convertView == null ) {
        	        convertView = mInflater.inflate(R.layout.sale_operation_result, null);
                } else {
                	if ( convertView.getId() != R.id.sale_operation_result ) {
                		convertView = mInflater.inflate(R.layout.sale_operation_result, null);
                	}
                }
                
        	    ((TextView)convertView.findViewById(R.id.info_desc)).setGravity(Gravity.CENTER_HORIZONTAL);
        	    ((TextView)convertView.findViewById(R.id.info_desc)).setText(getString(R.string.lb_empty_data));
                
                ((TextView)convertView.findViewById(R.id.info_value)).setVisibility(View.GONE);
        	    ((TextView)convertView.findViewById(R.id.info_available)).setVisibility(View.GONE);
        	    
        	    ((LinearLayout)convertView.findViewById(R.id.sale_operation_result_divider)).setVisibility(View.GONE);
        	    ((LinearLayout)convertView.findViewById(R.id.sale_operation_result_trans)).setVisibility(View.GONE);
            	    
        	}
            
            return convertView;
        }

	}
	
	/**
	 * Sets the visible flag and starts a save unless one is already running.
	 */
	private void saveOperStockData_StartStage() {
		
		sVisibleSaveOperStockDataFlag = true;
		if (!sStartSaveOperStockDataFlag) new SaveOperStockData().execute();
				
	}
	
	/**
	 * The save counterpart of InitOperStockData. Its post-step finishes the activity only if the
	 * background stage did not throw.
	 */
	private class SaveOperStockData extends AsyncTask<String, String, Void> {
	 	
	    	protected Void doInBackground(String... params) {
	    		try {
	    			saveOperStockData_AsyncStage();
	    		} catch (Exception e) {
	    			// Records the failure for onPostExecute; the error itself is shown through log
	    			// on the UI thread.
	    			sSaveOperStockDataFailed = true;
	    			publishProgress(new String[] {getString(R.string.err_SaveOperationDataUnknownException),e.toString()});
	    		}
	    		return null;
	    	}

	    	protected void onProgressUpdate(String... progress) {
	    		log(progress[0],progress[1]);
	    	}
		    
		    protected void onPreExecute() {
		        super.onPreExecute();
		        sStartSaveOperStockDataFlag = true;
		        // Cleared for each run so a failure from an earlier attempt cannot block a later
		        // successful save.
		        sSaveOperStockDataFailed = false;
		        
		        if (sVisibleSaveOperStockDataFlag) showDialog(DIALOG_DATASAVING_KEY);
		    }

		    protected void onPostExecute(Void result) {
		        super.onPostExecute(result);
		        sStartSaveOperStockDataFlag = false;
		        if (mDestroyed) { closeDBIfIdle(); return; }
		        if (sVisibleSaveOperStockDataFlag) removeDialog(DIALOG_DATASAVING_KEY);
		        // After a failure the activity stays open with the entries intact, so the user can
		        // confirm again.
		        if (sSaveOperStockDataFailed) sVisibleSaveOperStockDataFlag = false;
		        else saveOperStockData_FinishStage();
		    }
	}
	
	// Doubles single quotes so the value can be placed inside an SQL string literal
	private static String sqlEscape(String value) {
		// Example: It's becomes It''s. A null input is returned as null, which
		// StringBuilder.append writes as the text null.
		return value != null ? value.replace("'", "''") : null;
	}
	
	/**
	 * Runs on the background thread and rewrites the whole document. It writes the head row, one
	 * row per processed item, the file rows and the barcode rows, then marks the route stop as
	 * processed.
	 */
	private void saveOperStockData_AsyncStage() {
		
		if ( SetupPreferencesActivity.getBlockFakeGPS(this) > 0 ) {
        	DeviceLocationManager.checkFakeGPS(this, false);
        }
		
		// current_form is re-read from the spinner before anything is written. With no selection
		// (-1), the current value is kept.
		if ( ((Spinner)findViewById(R.id.spForms)).getSelectedItemPosition() != -1 ) {
       	 current_form = Integer.parseInt(orderForms.get(((Spinner)findViewById(R.id.spForms)).getSelectedItemPosition()).id);
        }
		
		// Runs before DBMain.sAgentId is read for the head row below.
		mDataBase.correctAgentInfo();
		
		// The document tables are created if absent, so the deletes and inserts below also work on
		// a fresh database.
		mDataBase.execSQL("CREATE TABLE IF NOT EXISTS operations_doc_head (" +
				"docid TEXT," +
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
				"total FLOAT," +
				"vat FLOAT," +
				"discount FLOAT," +
				"received FLOAT," +
				"paytype INTEGER,"+
				"paymentdate DATE,"+
				"total2 FLOAT," +
				"vat2 FLOAT," +
				"discount2 FLOAT," +
				"received2 FLOAT," +
				"paytype2 INTEGER,"+
				"paymentdate2 DATE,"+
				"total3 FLOAT," +
				"vat3 FLOAT," +
				"discount3 FLOAT," +
				"received3 FLOAT," +
				"paytype3 INTEGER,"+
				"paymentdate3 DATE,"+
				"custrefstr TEXT," +
				"notes TEXT," +
				"calcvalue FLOAT" +
				");"
		);
		mDataBase.execSQL("CREATE TABLE IF NOT EXISTS operations_doc_items (" +
				"docid TEXT," +
				"itemid TEXT," +
				"itemcode INTEGER," +
				"qty REAL," +
				"price FLOAT," +
				"priceid TEXT," +
				"total FLOAT," +
				"vat FLOAT," +
				"discount FLOAT," +
				"qty2 REAL," +
				"price2 FLOAT," +
				"priceid2 TEXT," +
				"total2 FLOAT," +
				"vat2 FLOAT," +
				"discount2 FLOAT," +
				"qty3 REAL," +
				"price3 FLOAT," +
				"priceid3 TEXT," +
				"total3 FLOAT," +
				"vat3 FLOAT," +
				"discount3 FLOAT," +
				"state INTEGER," +
				"date TEXT," +
				"time TEXT," +
				"note TEXT," +
				"numval1 REAL," +
				"numval2 REAL," +
				"numval3 REAL," +
				"numval4 REAL," +
				"numval5 REAL," +
				"strval1 TEXT," +
				"strval2 TEXT," +
				"strval3 TEXT," +
				"strval4 TEXT," +
				"strval5 TEXT," +
				"prmcode TEXT," +
				"calcvalue FLOAT" +
				");"
		);
		mDataBase.execSQL(
				"CREATE TABLE IF NOT EXISTS operations_doc_extfiles (" +
				"docid TEXT," +
				"filename TEXT," +
				"workstate SMALLINT NOT NULL" +
    			");"
		);
		
		mDataBase.execSQL(
				"CREATE TABLE IF NOT EXISTS operations_doc_stockbrcodes (" +
				"docid TEXT," +
				"stockid TEXT," +
				"barcode TEXT," +
				"workstate SMALLINT NOT NULL" +
    			");"
		);
		
		// Saving an existing document is a full replace: all of its rows are deleted and then
		// inserted again. A new document gets a random UUID instead.
		if ( !newoperation && docid != null && docid.length() > 0 ) {
			mDataBase.execSQL("DELETE FROM operations_doc_items WHERE docid = '"+sqlEscape(docid)+"'");
			mDataBase.execSQL("DELETE FROM operations_doc_head WHERE docid = '"+sqlEscape(docid)+"'");
			mDataBase.execSQL("DELETE FROM operations_doc_extfiles WHERE docid = '"+sqlEscape(docid)+"'");
			mDataBase.execSQL("DELETE FROM operations_doc_stockbrcodes WHERE docid = '"+sqlEscape(docid)+"'");
		} else {
			docid = UUID.randomUUID().toString();
		}
			
		StringBuilder query;
		
		final String hwid = (new DeviceID(this)).getDeviceID();
		SimpleDateFormat sdf_d = new SimpleDateFormat("yyyy-MM-dd"); 
		SimpleDateFormat sdf_t = new SimpleDateFormat("HH:mm:ss");
		
		Date currDate = new Date();
		// Without a location, latitude and longitude are stored as 0.
		Location location = DeviceLocationManager.getCurrentLocation();
			
		// Head row with workstate 0 and the current date and time. The unsuffixed totals go into
		// the column group of current_form and the other two groups get 0. For example, with
		// current_form 2, total2 gets oper_total and total and total3 get 0. The paytype is 0, the
		// payment dates and custrefstr are empty, and notes gets docnote.
		query = new StringBuilder("INSERT")
		.append(" INTO ")
		.append("operations_doc_head")
		.append(" (")
		.append("docid,docdate,doctime,latitude,longitude,battery_level,workstate,oper_id,oper_code,oper_type,posid,hwid,merchid,routeid,total,vat,discount,received,paytype,paymentdate,total2,vat2,discount2,received2,paytype2,paymentdate2,total3,vat3,discount3,received3,paytype3,paymentdate3,custrefstr,notes")
		.append(")")
		.append(" VALUES (")
		.append("'")
		.append(sqlEscape(docid))
		.append("'")
		.append(",")
		.append("'")
		.append(sdf_d.format(currDate))
		.append("'")
		.append(",")
		.append("'")
		.append(sdf_t.format(currDate))
		.append("'")
		.append(",")
		.append("")
		.append((location != null ? location.getLatitude() : 0))
		.append("")
		.append(",")
		.append("")
		.append((location != null ? location.getLongitude() : 0))
		.append("")
		.append(",")
		.append("")
		.append(BatteryInfo.getBatteryLevel(this))
		.append("")
		.append(",")
		.append("0")
		.append(",")
		.append("'")
		.append(sqlEscape(operid))
		.append("'")
		.append(",")
		.append("")
		.append(opercode)
		.append("")
		.append(",")
		.append("")
		.append(opertype)
		.append("")
		.append(",")
		.append("'")
		.append(sqlEscape(posid))
		.append("'")
		.append(",")
		.append("'")
		.append(sqlEscape(hwid))
		.append("'")
		.append(",")
		.append("'")
		.append(sqlEscape(DBMain.sAgentId))
		.append("'")
		.append(",")
		.append("'")
		.append(sqlEscape(routeid))
		.append("'")
		.append(",")
		.append("")
		.append((current_form == 1 ? oper_total : 0))
		.append("")
		.append(",")
		.append("")
		.append((current_form == 1 ? oper_vat : 0))
		.append("")
		.append(",")
		.append("")
		.append((current_form == 1 ? oper_discount : 0))
		.append("")
		.append(",")
		.append("")
		.append((current_form == 1 ? oper_received : 0))
		.append("")
		.append(",")
		.append("")
		.append("0")
		.append("")
		.append(",")
		.append("'")
		.append("")
		.append("'")
		.append(",")
		.append("")
		.append((current_form == 2 ? oper_total : 0))
		.append("")
		.append(",")
		.append("")
		.append((current_form == 2 ? oper_vat : 0))
		.append("")
		.append(",")
		.append("")
		.append((current_form == 2 ? oper_discount : 0))
		.append("")
		.append(",")
		.append("")
		.append((current_form == 2 ? oper_received : 0))
		.append("")
		.append(",")
		.append("")
		.append("0")
		.append("")
		.append(",")
		.append("'")
		.append("")
		.append("'")
		.append(",")
		.append("")
		.append((current_form == 3 ? oper_total : 0))
		.append("")
		.append(",")
		.append("")
		.append((current_form == 3 ? oper_vat : 0))
		.append("")
		.append(",")
		.append("")
		.append((current_form == 3 ? oper_discount : 0))
		.append("")
		.append(",")
		.append("")
		.append((current_form == 3 ? oper_received : 0))
		.append("")
		.append(",")
		.append("")
		.append("0")
		.append("")
		.append(",")
		.append("'")
		.append("")
		.append("'")
		.append(",")
		.append("'")
		.append("")
		.append("'")
		.append(",")
		.append("'")
		.append(sqlEscape(docnote))
		.append("'")
		.append(")");
		
		mDataBase.execSQL(query.toString());
		
		// One row per processed item. As in the head, its unsuffixed transaction values go into
		// the column group of current_form, the other groups are zero, and the remaining columns
		// get 0 or empty text.
		for (int i = 0; i < proceededstock.size(); i++ ) {
			
			StockObject stock = proceededstock.get(i);
				
			query = new StringBuilder("INSERT")
			.append(" INTO ")
			.append("operations_doc_items")
			.append(" (")
			.append("docid,itemid,itemcode,qty,price,priceid,total,vat,discount,qty2,price2,priceid2,total2,vat2,discount2,qty3,price3,priceid3,total3,vat3,discount3,state,date,time,note,numval1,numval2,numval3,numval4,numval5,strval1,strval2,strval3,strval4,strval5,prmcode")
			.append(")")
			.append(" VALUES (")
			.append("'")
			.append(sqlEscape(docid))
			.append("'")
			.append(",")
			.append("'")
			.append(sqlEscape(stock.getId().trim()))
			.append("'")
			.append(",")
			.append("'")
			.append(sqlEscape(stock.getCode().trim()))
			.append("'")
			.append(",")
			.append("")
			.append((current_form == 1 ? stock.getTransQty() : 0))
			.append("")
			.append(",")
			.append("")
			.append((current_form == 1 ? stock.getTransPrice() : 0))
			.append("")
			.append(",")
			.append("'")
			.append(sqlEscape(current_form == 1 ? stock.getTransPriceId() : ""))
			.append("'")
			.append(",")
			.append("")
			.append((current_form == 1 ? stock.getTransTotal() : 0))
			.append("")
			.append(",")
			.append("")
			.append((current_form == 1 ? stock.getTransVat() : 0))
			.append("")
			.append(",")
			.append("")
			.append((current_form == 1 ? stock.getTransDiscount() : 0))
			.append("")
			.append(",")
			.append("")
			.append((current_form == 2 ? stock.getTransQty() : 0))
			.append("")
			.append(",")
			.append("")
			.append((current_form == 2 ? stock.getTransPrice() : 0))
			.append("")
			.append(",")
			.append("'")
			.append(sqlEscape(current_form == 2 ? stock.getTransPriceId() : ""))
			.append("'")
			.append(",")
			.append("")
			.append((current_form == 2 ? stock.getTransTotal() : 0))
			.append("")
			.append(",")
			.append("")
			.append((current_form == 2 ? stock.getTransVat() : 0))
			.append("")
			.append(",")
			.append("")
			.append((current_form == 2 ? stock.getTransDiscount() : 0))
			.append("")
			.append(",")
			.append("")
			.append((current_form == 3 ? stock.getTransQty() : 0))
			.append("")
			.append(",")
			.append("")
			.append((current_form == 3 ? stock.getTransPrice() : 0))
			.append("")
			.append(",")
			.append("'")
			.append(sqlEscape(current_form == 3 ? stock.getTransPriceId() : ""))
			.append("'")
			.append(",")
			.append("")
			.append((current_form == 3 ? stock.getTransTotal() : 0))
			.append("")
			.append(",")
			.append("")
			.append((current_form == 3 ? stock.getTransVat() : 0))
			.append("")
			.append(",")
			.append("")
			.append((current_form == 3 ? stock.getTransDiscount() : 0))
			.append("")
			.append(",")
			.append("")
			.append("0")
			.append("")
			.append(",")
			.append("'")
			.append("")
			.append("'")
			.append(",")
			.append("'")
			.append("")
			.append("'")
			.append(",")
			.append("'")
			.append("")
			.append("'")
			.append(",")
			.append("")
			.append("0")
			.append("")
			.append(",")
			.append("")
			.append("0")
			.append("")
			.append(",")
			.append("")
			.append("0")
			.append("")
			.append(",")
			.append("")
			.append("0")
			.append("")
			.append(",")
			.append("")
			.append("0")
			.append("")
			.append(",")
			.append("'")
			.append("")
			.append("'")
			.append(",")
			.append("'")
			.append("")
			.append("'")
			.append(",")
			.append("'")
			.append("")
			.append("'")
			.append(",")
			.append("'")
			.append("")
			.append("'")
			.append(",")
			.append("'")
			.append("")
			.append("'")
			.append(",")
			.append("'")
			.append("")
			.append("'")
			.append(")");	
			
			mDataBase.execSQL(query.toString());
		}
		
		// Each attached file is stored with its own state.
		for ( int i=0; i<extfiles.size(); i++ ) {
			
			ExtFileInfo fileInfo = extfiles.get(i);
			mDataBase.execSQL("INSERT INTO operations_doc_extfiles (docid,filename,workstate) VALUES ('"+sqlEscape(docid)+"','"+sqlEscape(fileInfo.getFilePath())+"',"+String.valueOf(fileInfo.getFileState())+")");
		}
		
		for ( int i=0; i<stockbarcodes.size(); i++ ) {
			
			StockBarCodeInfo stockBarCode = stockbarcodes.get(i);
			mDataBase.execSQL("INSERT INTO operations_doc_stockbrcodes (docid,stockid,barcode,workstate) VALUES ('"+sqlEscape(docid)+"','"+sqlEscape(stockBarCode.getStockId())+"','"+sqlEscape(stockBarCode.getBarCode())+"',"+String.valueOf(stockBarCode.getState())+")");
		}
		
		// For a visit on a route, the point of sale is marked as processed in dayroute_poses.
		if ( routeid.length() > 0 ) {
			mDataBase.execSQL("UPDATE dayroute_poses SET processed = 1 WHERE routeid = '"+sqlEscape(routeid)+"'  AND posid = '"+sqlEscape(posid)+"' ");
		}
    	    
	}
	
	/**
	 * Runs only after a successful save; the caller receives RESULT_OK with no data.
	 */
	private void saveOperStockData_FinishStage() {
		sVisibleSaveOperStockDataFlag = false;
		setResult(RESULT_OK, null);
        finish();
	}
	
	/**
	 * Shows msg and error together in an alert. Nothing is shown for a null error or once the
	 * activity is destroyed, since the dialog would need a live window.
	 */
	private void log(String msg, String error) {
		if (error != null && !mDestroyed) {
			(new AlertDialog.Builder(this))
				.setMessage(msg + ":\n" + error)
				.setTitle(android.R.string.dialog_alert_title)
				.setPositiveButton(android.R.string.ok, null)
				.setCancelable(true).show();
		}
	}
	
	/**
	 * Items never have children. A category has children when any entry in fullstock has its id as
	 * parent, found by a linear scan.
	 */
	private boolean haveChild(StockObject stock) {
		
		if ( stock.getObjectType() == 1 ) {
			return false;
		} else {
			for ( int i=0; i<fullstock.size(); i++ ) {
            	if ( fullstock.get(i).getParent().equals(stock.getId()) ) {
            		return true;
            	}
            }
			return false;
		}
	}
	
	/**
	 * Ignored unless docworkstate is 0. The old processed entry with the same id is removed first,
	 * and the stock is added back only if some form has a positive quantity, so entering 0 removes
	 * it from the saved items.
	 */
	private void processStock(StockObject stock) {
		
		if ( docworkstate == 0 ) {
			for ( int i=0; i<proceededstock.size(); i++ ) {
				if ( proceededstock.get(i).getId().equals(stock.getId()) ) {
					proceededstock.remove(i);
					break;
				}	
			}
         	
         	if ( stock.getTransQty() > 0 || stock.getTransQty2() > 0 || stock.getTransQty3() > 0 ) {
         		proceededstock.add(stock);
         	}
         	
    		// Enabled after any change; onClick still checks that processed items exist.
    		findViewById(R.id.btProceed).setEnabled(true);
         	
        	// The object is written back by id into both lists. This matters when it arrives as a
        	// new instance from another activity; for dialog edits it is the same object.
        	for ( int i=0; i<displayedstock.size(); i++ ) {
                if ( displayedstock.get(i).getId().equals(stock.getId()) ) {
                	displayedstock.set(i, stock);
                	break;
                }
            }
            
            for ( int i=0; i<fullstock.size(); i++ ) {
                if ( fullstock.get(i).getId().equals(stock.getId()) ) {
                	fullstock.set(i, stock);
                	break;
                }
            }
            
            ((BaseAdapter)operStockListView.getAdapter()).notifyDataSetChanged();
            setSummaryInfo();
		}	
	}
	
	/**
	 * Membership is by id, so a fresh instance of an already processed item still counts.
	 */
	private boolean isProcessed(StockObject stock) {
		for ( int i=0; i<proceededstock.size(); i++ ) {
			if ( proceededstock.get(i).getId().equals(stock.getId()) ) {
				return true;
			}	
		}
		return false;
	}
	
	/**
	 * Checks the location first, then asks for confirmation with the current note prefilled. Only
	 * the positive button leads to the save.
	 */
	private void ConfirmDialog() {
		
        if ( SetupPreferencesActivity.getBlockFakeGPS(this) > 0 ) {
        	DeviceLocationManager.checkFakeGPS(this, false);
        }
        
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.operation_confirm, null);
		((EditText)layout.findViewById(R.id.doc_note)).setText(docnote);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.lb_save), new ConfirmOkOnClickListener(this));
        builder.setNegativeButton(getString(R.string.lb_cust_cancel), new ConfirmCancelOnClickListener(this));
        AlertDialog dialog = builder.create();
        
        if ( dialog != null ) {
        	dialog.show();
        }
        
	}
	private final class ConfirmOkOnClickListener implements DialogInterface.OnClickListener {
    	
    	private Context context;
    	
		public ConfirmOkOnClickListener(Context context) {
			this.context = context;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The edited note is copied into docnote before the save starts, so it goes into the
			// head row's notes column.
			docnote = ((EditText)((Dialog) dialog).findViewById(R.id.doc_note)).getText().toString();
			saveOperStockData_StartStage();
		}
    }
    
    private final class ConfirmCancelOnClickListener implements DialogInterface.OnClickListener {
		private Context context;
    	
		public ConfirmCancelOnClickListener(Context context) {
			this.context = context;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
		}
    }
	
    /**
     * Opens the file attachment screen with the current list and state. The result replaces
     * extfiles in onActivityResult.
     */
    private void StartExtPhotoFiles() {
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
     * The activity creates each id's dialog once and caches it. removeDialog drops the progress
     * dialogs, so each task shows a new one. The number dialog is reused and refreshed in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	switch (id) {
	    	case DIALOG_DATALOADING_KEY:
	    		ProgressDialog dialog1 = new ProgressDialog(this);
	    		dialog1.setMessage(getString(R.string.msg_dataLoading));
	    		dialog1.setIndeterminate(true);
	    		dialog1.setCancelable(false);
	    		return dialog1;
	    	case DIALOG_DATASAVING_KEY:
	    		ProgressDialog dialog2 = new ProgressDialog(this);
	    		dialog2.setMessage(getString(R.string.msg_dataSaving));
	    		dialog2.setIndeterminate(true);
	    		dialog2.setCancelable(false);
	    		return dialog2;
	    	case DIALOG_ENTER_NUMBER_ID:
	    		return dlgEnterNumber.onCreateDialog();
    	}
        return null;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	switch (id) {
	    	case DIALOG_ENTER_NUMBER_ID:
	    		// The last argument is 1 for the unit rule that allows fractions and 0 otherwise,
	    		// the same rule used when the value is rounded.
	    		if (dlgEnterNumber.getOperation() == MSG_STOCK_QTY ) {
	    			final StockObject stock = (StockObject)dlgEnterNumber.getTag();
	    			if ( stock != null ) {
	    				if ( stock.getUnits().equals("1") || stock.getUnits().equals("2") || ( stock.getUnits().equals("4") && stock.getType().equals("0") ) ) {
	    					dlgEnterNumber.initValues(getString(R.string.lb_stock_qty)+" "+stock.getDesc(), stock.getTransQty_byForm(current_form), 1);
		            	} else {
		            		dlgEnterNumber.initValues(getString(R.string.lb_stock_qty)+" "+stock.getDesc(), stock.getTransQty_byForm(current_form), 0);
		            	}
	    			}
	    		} else if (dlgEnterNumber.getOperation() == MSG_STOCK_PRICE ) {
	    			final StockObject stock = (StockObject)dlgEnterNumber.getTag();
	    			if ( stock != null ) {
 	            		dlgEnterNumber.initValues(getString(R.string.lb_stock_price)+" "+stock.getDesc(), stock.getTransPrice_byForm(current_form), 1);
	    			}
	    		} else if (dlgEnterNumber.getOperation() == MSG_MONEY_RECEIPT ) {
	    			// Prefills the received amount of the current form.
	    			dlgEnterNumber.initValues(getString(R.string.lb_order_received), current_form == 3 ? oper_received_3 : ( current_form == 2 ? oper_received_2 : oper_received ), 1);
	    		}
	    		break;
			default:
				break;
		}
    }
    
    /**
     * Applies the entered number according to the dialog's operation. A quantity goes through
     * processStock, so proceededstock and the button are updated. A price only recomputes values
     * and refreshes the list. A receipt sets the current form's received amount.
     */
    private final class EnterNumberOkOnClickListener implements DialogInterface.OnClickListener {
    	
    	private Context context;
    	
		public EnterNumberOkOnClickListener(Context context) {
			this.context = context;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if ( dlgEnterNumber.getOperation() == MSG_STOCK_QTY ) {
	       		 final StockObject stock = (StockObject)dlgEnterNumber.getTag();
	       		 if ( stock != null ) {
	       			 
	       			 double enteredQty = dlgEnterNumber.getNumber();
	       			
	       			 if ( stock.getUnits().equals("1") || stock.getUnits().equals("2") || ( stock.getUnits().equals("4") && stock.getType().equals("0") ) ) {
	       				// Entries under the fractional unit rule keep 3 decimals, for example
	       				// 1.23456 → 1.235; all others become whole numbers, for example 2.6 → 3.
	       				enteredQty = NumberRound.doubleRound(enteredQty, 3);
	           		}  else {
	           			enteredQty = NumberRound.doubleRound(enteredQty, 0);
	           		}
	       			 
	       			 stock.setTransQty_byForm(enteredQty, current_form);
	           	 	 stock.setTransTotal_byForm( NumberRound.doubleMultiplicationRound(new double[]{stock.getTransQty_byForm(current_form), stock.getTransPrice_byForm(current_form)},2), current_form);
	    			 stock.setTransVat_byForm( NumberRound.doubleDivisionRound(new double[]{NumberRound.doubleMultiplicationRound(new double[]{stock.getTransTotal_byForm(current_form), stock.getVatValue()},2), NumberRound.doubleAdditionRound(new double[]{stock.getVatValue(),100},2)},2), current_form);
	    			 
	       			 processStock(stock);
	       		 }
	       	} else if ( dlgEnterNumber.getOperation() == MSG_STOCK_PRICE ) {
	    			final StockObject stock = (StockObject)dlgEnterNumber.getTag();
	    			if ( stock != null ) {
	    				
	    				stock.setTransPrice_byForm(NumberRound.doubleRound(dlgEnterNumber.getNumber(),2), current_form);
	    				// With no quantity there is nothing to recompute, so only the price
	    				// changes. The item also does not enter proceededstock through a price
	    				// change.
	    				if ( stock.getTransQty_byForm(current_form) > 0 ) {
	    					stock.setTransTotal_byForm( NumberRound.doubleMultiplicationRound(new double[]{stock.getTransQty_byForm(current_form), stock.getTransPrice_byForm(current_form)},2), current_form);
	    					stock.setTransVat_byForm( NumberRound.doubleDivisionRound(new double[]{NumberRound.doubleMultiplicationRound(new double[]{stock.getTransTotal_byForm(current_form), stock.getVatValue()},2), NumberRound.doubleAdditionRound(new double[]{stock.getVatValue(),100},2)},2), current_form);
	    				}	
	    				
	    				((BaseAdapter)operStockListView.getAdapter()).notifyDataSetChanged();
	    				setSummaryInfo();
	    			}
	    	} else if ( dlgEnterNumber.getOperation() == MSG_MONEY_RECEIPT ) { 	 
	       		 if ( current_form == 3 ) {
	       			oper_received_3 = NumberRound.doubleRound(dlgEnterNumber.getNumber(),2);
	       		} else if ( current_form == 2 ) {
	       			oper_received_2 = NumberRound.doubleRound(dlgEnterNumber.getNumber(),2);
	       		} else {
	       			oper_received = NumberRound.doubleRound(dlgEnterNumber.getNumber(),2);
	       		}
	       		 
	       		setSummaryInfo();	
	       	} 
		}
    }
    
    private final class EnterNumberCancelOnClickListener implements DialogInterface.OnClickListener {
		private Context context;
    	
		public EnterNumberCancelOnClickListener(Context context) {
			this.context = context;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
		}
    }
    
    /**
     * Touching an item's quantity area either opens the barcode screen, when the barcode-quantity
     * preference is positive, or opens the quantity dialog for that item.
     */
    private class TransValuesOnClickListener implements View.OnClickListener {
    	
    	private Context parentContext = null;
		
		TransValuesOnClickListener(Context context) {
			parentContext = context;
		}

		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.sale_operation_result_trans) {
				
				if ( SetupPreferencesActivity.getOrderQtyByBarCode(parentContext) > 0 ) {
					StartScanBarcode((StockObject)view.getTag());
				} else {
					dlgEnterNumber.setTag((StockObject)view.getTag());
		 			dlgEnterNumber.setOperation(MSG_STOCK_QTY);
		 			showDialog(DIALOG_ENTER_NUMBER_ID);
				}
				
			}
		}
    }
    
    /**
     * Switching to a form with a different code updates current_form, then refilters, refreshes
     * the list and recomputes the summary for that form.
     */
    private class FormsSpinnerOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
    	 
    	FormsSpinnerOnItemSelectedListener(Context context) {
			
		}
    	 
    	public void onItemSelected (AdapterView<?> parent, View view, int position, long id) {
    		
    		if ( orderForms != null && position < orderForms.size() && Integer.parseInt(orderForms.get(position).id) != current_form  ) {
    			
    			current_form = Integer.parseInt(orderForms.get(position).id);
    			
    			setItemVisibility();
            	updateDisplayedValues();
            	setSummaryInfo();
    		}
    		
    	} 
    	
    	public void onNothingSelected(AdapterView<?> parent) {
    		
    	}
    }
    
    private class StockListOnItemClickListener implements AdapterView.OnItemClickListener {
		 
		 StockListOnItemClickListener(Context context) 
		 {
			 
		 }
	 
		 /**
		  * Positions past the end of displayedstock, such as the placeholder row, are ignored. A
		  * category toggles collapse, and an item opens the price dialog.
		  */
		 public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
		 { 
			 if ( position < displayedstock.size() ) {
				 
				 if ( displayedstock.get(position).getObjectType() == 0 ) {
	                 processGroupClick(parent, v, position, id);
			     } else {
			    	 StockObject tmpstock = displayedstock.get(position);
			    	 dlgEnterNumber.setTag(tmpstock);
			 		 dlgEnterNumber.setOperation(MSG_STOCK_PRICE);
			 		 showDialog(DIALOG_ENTER_NUMBER_ID);
			     }
			 } 
		 } 
		 
		 /**
		  * Flips the collapse state of the category with that id in fullstock, then rebuilds
		  * visibility and the displayed list.
		  */
		 private void processGroupClick(AdapterView<?> parent, View v, int position, long id) {
			 
			 String categoryId = displayedstock.get(position).getId();
			 boolean collapsed = displayedstock.get(position).isCollapsed();
			 
			 for ( int i=0; i<fullstock.size(); i++ ) {
				 if ( fullstock.get(i).getId().equals(categoryId) ) {
					 fullstock.get(i).setCollapsed(!collapsed);
					 break;
				 }
			 }
			
			 setItemVisibility();
			 updateDisplayedValues();
		 }
	 }
    
    /**
     * Sums total and VAT over the processed items for current_form and stores them in that form's
     * fields. It then writes total, VAT and received to the summary line.
     */
    private void setSummaryInfo() {
   	 
    	double[] transtotal = new double[proceededstock.size()];
    	double[] transvat = new double[proceededstock.size()];
    	
    	StringBuffer sbTotal = new StringBuffer();
        for ( int i=0; i<proceededstock.size(); i++ ) {
       	 
        	StockObject stock = proceededstock.get(i);
       	 
        	// Items whose total is not positive leave 0 in their array slot. For example, totals
        	// 10.00, 0 and 5.50 sum to 15.50.
        	if ( stock != null && stock.getTransTotal_byForm(current_form) > 0 ) {
        		transtotal[i] = stock.getTransTotal_byForm(current_form);
        		transvat[i] = stock.getTransVat_byForm(current_form);
        	}    		
        }
        
        if ( current_form == 3 ) {
       	 oper_total_3 = NumberRound.doubleAdditionRound(transtotal,2);
       	 oper_vat_3 = NumberRound.doubleAdditionRound(transvat,2);
        } else if ( current_form == 2 ) {
       	 oper_total_2 = NumberRound.doubleAdditionRound(transtotal,2);
       	 oper_vat_2 = NumberRound.doubleAdditionRound(transvat,2);
        } else {
     	 oper_total = NumberRound.doubleAdditionRound(transtotal,2);
     	 oper_vat = NumberRound.doubleAdditionRound(transvat,2);
        }
   	 
        sbTotal.append(getString(R.string.lb_order_summary_title)).append(" ").append(String.format("%.2f", ( current_form == 3 ? oper_total_3 : ( current_form == 2 ? oper_total_2 : oper_total ) ))).append(" ").append(getString(R.string.lb_order_summary_title_vat)).append(" ").append(String.format("%.2f", ( current_form == 3 ? oper_vat_3 : ( current_form == 2 ? oper_vat_2 : oper_vat ) ))).append("; ").append(getString(R.string.lb_order_summary_title_received)).append(" ").append(String.format("%.2f", ( current_form == 3 ? oper_received_3 : ( current_form == 2 ? oper_received_2 : oper_received ) ))).append(" ");
       ((TextView)findViewById(R.id.summary_info_title)).setText(String.valueOf(sbTotal.toString()));
    }
    
    private void showMoneyReceipt() {
		
        // The receipt needs no item, so the tag is cleared and onPrepareDialog uses the current
        // form's received amount.
        dlgEnterNumber.setTag(null);
        dlgEnterNumber.setOperation(MSG_MONEY_RECEIPT);
        showDialog(DIALOG_ENTER_NUMBER_ID);
	}
	
	/**
	 * A category is visible only when at least one item under it, in nested categories too,
	 * matches the filter. The items' own flags are set inside filterItemByCriteria_inCategory.
	 */
	private void setItemVisibility() {
		for ( int i=0; i<fullstock.size(); i++ ) {
        	 
        	 StockObject tmp = fullstock.get(i);
        	 if ( tmp.getObjectType() == 0 ) {
        		   int filtered_item_count = filterItemByCriteria_inCategory(tmp.getId(), tmp.isCollapsed());
        		   if ( filtered_item_count > 0 ) {
        			   tmp.setVisible(true);
        		   } else {
        			   tmp.setVisible(false);
        		   }
        	 }
        	 
        }
	}
	
	/**
	 * Counts matching items under categoryId and recurses into nested categories with their own
	 * collapse state. A matching item is visible only if its category is expanded, and
	 * non-matching items are hidden. For example, the filter "milk" matches "Milk 1L" because
	 * "milk 1l" contains it.
	 */
	private int filterItemByCriteria_inCategory(String categoryId, boolean collapsed) {
		 
		 int filtered_item_count = 0;
		 for ( int i=0; i<fullstock.size(); i++ ) {
			 StockObject tmp = fullstock.get(i);
			 if ( tmp.getParent().equals(categoryId) ) {
				 if (tmp.getObjectType() == 0 ) {
					 filtered_item_count += filterItemByCriteria_inCategory(tmp.getId(), tmp.isCollapsed());
				 } else {
					 boolean item_filtered = false;
					 
					 if (mCurTextFilter.length() > 0 ) {
						 if ( (tmp.getDesc().toLowerCase()).contains(mCurTextFilter) ) {
							 item_filtered = true;
						 }
					 } else {
						 item_filtered = true;
					 }
					 
					 if ( item_filtered ) {
						 filtered_item_count++;
						 
						 // A match still counts when its category is collapsed, so the category
						 // row stays visible while its items stay hidden.
						 if ( collapsed ) {
							 tmp.setVisible(false);
						 } else {
							 tmp.setVisible(true);
						 }
					 } else {
						 tmp.setVisible(false);
					 }
				 }
			}
		}
		
		return filtered_item_count;
 	}
	
	/**
	 * Copies the visible entries of fullstock in order and tells the adapter to redraw.
	 */
	private void updateDisplayedValues() {
	    	
    	displayedstock.clear();
    	for ( int i=0; i<fullstock.size(); i++ ) {
    		if ( fullstock.get(i).isVisible() ) {
    			displayedstock.add(fullstock.get(i));
    		}
    	}
    	
    	((BaseAdapter)operStockListView.getAdapter()).notifyDataSetChanged();
	}
    
    private class searchTextWatcher implements TextWatcher {

		public searchTextWatcher() {
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Lowercased so that matching against lowercased descriptions ignores case.
			mCurTextFilter = s.toString().toLowerCase();
			
			setItemVisibility();
			updateDisplayedValues();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	}
    
    /**
     * If any category is expanded, all are collapsed; otherwise all are expanded.
     */
    private void MinMaxGroups() {
    	 
		 boolean isExpandedExist = false;
		 for ( int i=0; i<fullstock.size(); i++ ) {
			 StockObject tmp = fullstock.get(i);
			 if ( tmp.getObjectType() == 0 ) {
				 if ( !tmp.isCollapsed() ) {
					 isExpandedExist = true;
				 }
			 }
		 }
		 for ( int i=0; i<fullstock.size(); i++ ) {
			 StockObject tmp = fullstock.get(i);
			 if (tmp.getObjectType() == 0 ) {
				 tmp.setCollapsed(isExpandedExist);
			}
		 }
		
		 setItemVisibility();
		 updateDisplayedValues();
    }
    
    /**
     * Returns the first entry with that id, categories included, or null when none matches.
     */
    private StockObject getStockById(String stockId) {
    	for ( int i=0; i<fullstock.size(); i++ ) {
           	StockObject tmpStock = fullstock.get(i);
           	
           	if ( tmpStock.getId().equals(stockId) ) {
           		return tmpStock;
           	} 
        }
		return null;
	}
    
    /**
     * The result arrives in onActivityResult under IntentIntegrator.REQUEST_CODE.
     */
    public void startBarCodeScanner(){
    	IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.initiateScan();
    }
    
    /**
     * Passes the whole barcode list, the document state and the item's id and description. The
     * result is handled under MSG_BAR_CODE in onActivityResult.
     */
    private void StartScanBarcode(StockObject stock) {
       	
    	try {
       		
       		Intent stockBarCodesActivity = new Intent(this, StockBarCodesActivity.class);
       		stockBarCodesActivity.putParcelableArrayListExtra("com.quanolin.android.mobilesop.operations.StockBarCodeInfo", stockbarcodes);
       		stockBarCodesActivity.putExtra("docworkstate", docworkstate);
       		stockBarCodesActivity.putExtra("stockid", stock.getId());
       		stockBarCodesActivity.putExtra("stockdesc", stock.getDesc());
       		
       		startActivityForResult(stockBarCodesActivity, MSG_BAR_CODE);
       		
       	} catch (Exception e) {
       		DisplayErrorHandler.displayError(this, e.toString());
       	}
    }

}
