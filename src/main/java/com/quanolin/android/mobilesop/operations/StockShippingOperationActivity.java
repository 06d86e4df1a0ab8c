/*
 * Shows the stock items of a shipping operation grouped under their categories, lets the user set
 * a quantity for each item, and saves the result as a document in the local database. onCreate
 * reads the operation and document parameters from the launching Intent, opens the DBMain
 * connection and starts InitStockData, which builds fullstock on a worker thread; for an existing
 * document it also loads the saved items, photo files and barcodes. Quantities come either from
 * the enterNumber dialog or from StockBarCodesActivity, and processStock keeps proceededstock, the
 * list and the summary in step. The search box and category clicks change visibility flags, which
 * updateDisplayedValues copies into displayedstock. Confirming starts SaveStockData, which
 * rewrites the document's rows and finishes with RESULT_OK; the task-running flags and mDestroyed
 * decide when the database is closed.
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
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanolin.android.mobilesop.R;
import com.quanolin.android.mobilesop.db.DBMain;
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
 * @Description Вывод товарных позиций для операции складского учета отгрузки
 */
public class StockShippingOperationActivity extends Activity implements View.OnClickListener { 

	/**
	 * Ids of the managed progress dialogs shown while InitStockData and SaveStockData run; the
	 * tasks discard them with removeDialog, so each run builds a fresh one.
	 */
	private static final int DIALOG_DATALOADING_KEY = 0;
	private static final int DIALOG_DATASAVING_KEY = 1;

    /**
     * Request code for ExtPhotoFilesActivity; onActivityResult matches it to replace extfiles with
     * the returned list.
     */
    private static final int MSG_EXT_PHOTO = 2;
    
    /**
     * Operation code stored in dlgEnterNumber before the quantity dialog opens.
     * EnterNumberOkOnClickListener acts only when the dialog carries it, and onPrepareDialog
     * compares against the same value written as the literal 4.
     */
    private static final int MSG_STOCK_QTY = 4;
    
    /**
     * Request code for StockBarCodesActivity; its result carries the barcode list plus the item id
     * and the quantity to apply.
     */
    private static final int MSG_BAR_CODE = 6;
    
	/**
	 * Dialog id whose creation is handed to dlgEnterNumber; it differs from 0 and 1, so
	 * onCreateDialog's switch can tell it from the progress dialogs.
	 */
	static final int DIALOG_ENTER_NUMBER_ID = 10;
    
    private TextView centerTitleText = null;
    private TextView leftTitleText = null;  
    private TextView rightTitleText = null;

    private ListView stockListView = null; 
    
    /**
     * Shared click listener for the quantity area of every item row; getView sets each row's
     * StockObject as that view's tag, and that tag tells the listener which item was tapped.
     */
    private final TransValuesOnClickListener transValuesListener = new TransValuesOnClickListener(this);
      
    private DBMain mDataBase = null;

    /**
     * Field initializers run in textual order, so both listeners exist before dlgEnterNumber
     * receives them two lines below; moving these declarations under it would hand the dialog null
     * listeners.
     */
    private final EnterNumberOkOnClickListener enterNumberOkListener = new EnterNumberOkOnClickListener(this);
	private final EnterNumberCancelOnClickListener enterNumberCancelListener = new EnterNumberCancelOnClickListener(this);
	private final enterNumber dlgEnterNumber = new enterNumber(this, enterNumberOkListener, enterNumberCancelListener);
	
    /**
     * The sStart flags are true from a task's onPreExecute to its onPostExecute and stop a second
     * task of the same kind from starting; stockAdapter also shows a placeholder while the load
     * flag is set. The sVisible flags are set by the start stages and decide whether the progress
     * dialog is shown and removed.
     */
    private boolean sStartInitStockDataFlag = false;
    private boolean sVisibleInitStockDataFlag = false;
    private boolean sStartSaveStockDataFlag = false;
    private boolean sVisibleSaveStockDataFlag = false;
    /**
     * Set in onDestroy; a task that finishes after that only closes the database and skips all
     * view work, and log shows no alert.
     */
    private boolean mDestroyed = false;

    
    /**
     * Filled from the launching Intent; routeid and posid select the dayroute_poses row that a
     * save marks processed.
     */
    private String posid = "", postitle = "", routeid = "";
    
    /**
     * Written unchanged into the document header as oper_code and oper_type.
     */
    private int opercode = 0, opertype = 0;
    private String operid = "", opername = "";
    /**
     * Names the document to reload when newoperation is false; the save stage replaces it with a
     * fresh UUID for a new document or an empty id.
     */
    private String docid = "";
    /**
     * Pre-filled into the confirm dialog and overwritten with whatever the user typed there before
     * saving.
     */
    private String docnote = "";
    private int docworkstate = 0; // 0 - "работаем", 1 - "завершено"
    private boolean newoperation = true; // Новый ли это документ
    
    /**
     * Category rows (object type 0, parent "") and item rows (type 1, parent = category id), in
     * category code order and then by sortline; categories without items are dropped after
     * loading. The other two lists hold references to these same objects.
     */
    private List<StockObject> fullstock = new ArrayList<StockObject>();
    /**
     * The entries of fullstock whose visible flag is set, rebuilt by updateDisplayedValues;
     * adapter positions and list clicks index into this list.
     */
    private List<StockObject> displayedstock = new ArrayList<StockObject>();
    /**
     * Items that carry a quantity in this document, with at most one entry per stock id; it
     * decides which rows are highlighted, what the summary sums and which rows are saved.
     */
    private List<StockObject> proceededstock = new ArrayList<StockObject>();
    
    /**
     * Photo files of the document, loaded from operations_doc_extfiles for an existing document
     * and replaced as a whole by the result of ExtPhotoFilesActivity.
     */
    private ArrayList<ExtFileInfo> extfiles = new ArrayList<ExtFileInfo>();
    
    /**
     * Barcodes for all items of the document, passed in full to StockBarCodesActivity and replaced
     * as a whole by its result.
     */
    private ArrayList<StockBarCodeInfo> stockbarcodes = new ArrayList<StockBarCodeInfo>();
    
    /**
     * Lower-cased search text matched against lower-cased item descriptions; when it is empty
     * every item passes.
     */
    private String mCurTextFilter = "";
    
    /**
     * Rounded sums that setSummaryInfo computes from proceededstock.
     */
    private double oper_total = 0.0, oper_vat = 0.0;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The custom title must be requested before setContentView and filled after it, because
        // requestWindowFeature fails once content has been set.
        super.onCreate(savedInstanceState);
        
        //Set activity title
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	setContentView(R.layout.stock_operation);
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.stock_operation_title);
    	centerTitleText = (TextView)findViewById(R.id.title_center);
    	leftTitleText = (TextView)findViewById(R.id.title_left);
    	rightTitleText = (TextView)findViewById(R.id.title_right);

    	//Find controls on activity
    	findViewById(R.id.btProceed).setOnClickListener(this);
    	// Stays disabled until initStockData_FinishStage or processStock finds something to save.
    	findViewById(R.id.btProceed).setEnabled(false);
    	findViewById(R.id.btCancel).setOnClickListener(this);
    	
    	findViewById(R.id.btExtPhoto).setOnClickListener(this); 
    	
    	findViewById(R.id.btMinMax).setOnClickListener(this);
    	
    	findViewById(R.id.btBarCode).setOnClickListener(this);
    	  
    	((EditText)findViewById(R.id.search_box)).addTextChangedListener(new searchTextWatcher());
    	findViewById(R.id.btSearchClear).setOnClickListener(this);
    	    	
    	stockListView = (ListView)findViewById(R.id.stock_list);
    	
    	// A tap on an item opens quantity entry, and a tap on a category collapses or expands it.
    	stockListView.setOnItemClickListener(new StockListOnItemClickListener(this));
    	
    	//Open DB
        mDataBase = new DBMain(this); 
        // The database stays open for the life of the activity and is closed in onDestroy, or
        // when a task still running at that point ends.
        mDataBase.openDB(); 
    	
        //Get operation parameters
        Intent data = getIntent();
        // Missing string extras come back null. The int and boolean defaults make a missing extra
        // mean a new document of operation type 1 that is still being worked on.
        routeid = data.getStringExtra("routeid");
        posid = data.getStringExtra("posid");
        postitle = data.getStringExtra("postitle");
        opertype = data.getIntExtra("opertype", 1);
        opercode = data.getIntExtra("opercode", 0);
        operid = data.getStringExtra("operid");
        opername = data.getStringExtra("opername");
        docid = data.getStringExtra("docid");
        docworkstate = data.getIntExtra("docworkstate", 0); 
        docnote = data.getStringExtra("docnote");
        newoperation = data.getBooleanExtra("newoperation", true);
        
        //Set Titles
    	centerTitleText.setText(opername);
    	leftTitleText.setText("");
    	rightTitleText.setText("");     	
    	((TextView)findViewById(R.id.customer_title)).setText(postitle); 
    	
    	//Init stock            
        initStockData_StartStage(); 
        
        // With the preference above 0, DeviceLocationManager.checkFakeGPS runs here and again in
        // ConfirmDialog and in the save task.
        if (SetupPreferencesActivity.getBlockFakeGPS(this) > 0) { 
        	DeviceLocationManager.checkFakeGPS(this, true);
        } 
    }
    
    //----------------------------------------------------------------------
    //--- Методы обработки событий на активити
    //----------------------------------------------------------------------
   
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
        //Close DB
		mDestroyed = true;
		// mDestroyed must be set before the check, so that a task still running sees it in
		// onPostExecute and closes the database itself.
		closeDBIfDestroyed();
        super.onDestroy();
	}

    /**
     * Closes the database only when the activity is gone and neither task is running, so the close
     * is done by whichever comes last: onDestroy or the final onPostExecute. A true result tells
     * the task callbacks to skip view work on a destroyed activity.
     */
    private boolean closeDBIfDestroyed() {
        if(mDestroyed && !sStartInitStockDataFlag && !sStartSaveStockDataFlag) mDataBase.closeDB();
        return mDestroyed;
    }
	
	/**
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
	    int id = v.getId();
	    if (id == R.id.btProceed) { 
	    	// The button can be enabled while the list is empty, because processStock enables it
	    	// even after a quantity of 0 removes the last item; so the size is checked again here.
	    	if (proceededstock.size() > 0) {
	    		ConfirmDialog();
	    	}
	    } else if (id == R.id.btCancel) {
	    	// Asks before discarding only when the document can still be edited and holds items or
	    	// photos. Example: reopening a completed document (newoperation false, docworkstate 1)
	    	// closes at once even though it has saved items.
	    	if (((newoperation == true || docworkstate != 1) && (proceededstock.size() > 0 || extfiles.size() > 0))) {
	    		showCancelDialog();
	    	} else {
	    		cancelStockData();
	    	}
	    } else if (id == R.id.btExtPhoto) {
	    	StartExtPhotoFiles();
	    } else if (id == R.id.btMinMax) {
	    	MinMaxGroups();
	    } else if (id == R.id.btSearchClear) {
	    	// Resets the filter so every item passes, then recomputes category and item visibility
	    	// and redraws the list.
	    	mCurTextFilter = "";
	    	((EditText)findViewById(R.id.search_box)).setText("");
	    	setItemVisibility();
	    	updateDisplayedValues();
	    } else if (id == R.id.btBarCode){
	    	startBarCodeScanner();
	    } 
	}
 
	/**
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.operationactivity_menu, menu);
	    return true;
	}
	
	/**
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Only the photo item is handled; any other item returns false.
	    super.onOptionsItemSelected(item);
	    boolean res = false;
	    int itemId = item.getItemId();
	    if(itemId == R.id.menu_ext_photo){	    	
	    	StartExtPhotoFiles();
    		res = true;	    	
	    }
	    return res;
	}

	/**
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result other than RESULT_OK leaves the current photo list untouched.
		if (requestCode == MSG_EXT_PHOTO) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					//Get result photo files list
			    	ArrayList<ExtFileInfo> tmpextfiles = data.getParcelableArrayListExtra("com.quanolin.android.mobilesop.operations.ExtFileInfo");  
			    	
			    	//Copy result photo files list to operation result list
			    	extfiles.clear();  
			    	for(int i=0; i<tmpextfiles.size(); i++){
			    		extfiles.add(tmpextfiles.get(i));
			    	}  
				}
				catch (Exception e) {
					DisplayErrorHandler.displayError(this, e.toString());
				}  
			}  
		}
		// Any exception while applying the barcode result is shown through DisplayErrorHandler and
		// does not end the activity.
		if (requestCode == MSG_BAR_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				try {  
					//Get result barcodes list
                    ArrayList<StockBarCodeInfo> tmpStockBarCodes = data.getParcelableArrayListExtra("com.quanolin.android.mobilesop.operations.StockBarCodeInfo");  	    	
                    String stockId = data.getStringExtra("stockid");
                    // A missing quantity extra reads as 0, and processStock then drops the item
                    // from proceededstock.
                    int stockQty = data.getIntExtra("stockqty", 0);
 
                    //Copy result barcodes list to operation result list
                    stockbarcodes.clear();  
			    	for(int i = 0; i < tmpStockBarCodes.size(); i++){
			    		stockbarcodes.add(tmpStockBarCodes.get(i));
			    	} 
			    	
			    	// The returned id is looked up in fullstock; if it is not found, no quantity
			    	// changes, but the barcode list has already been replaced.
			    	StockObject stock = getStockById(stockId);
			    	if (stock != null) {
			    		double enteredQty = (double)stockQty;
						// Units "1" and "2", and units "4" with type "0", keep three decimals;
						// every other item is rounded to 0 digits. The same rule picks the dialog
						// mode in onPrepareDialog and the %.3f or %.0f display in getView.
						if (stock.getUnits().equals("1") || stock.getUnits().equals("2") || (stock.getUnits().equals("4") && stock.getType().equals("0"))) {
							enteredQty = NumberRound.doubleRound(enteredQty, 3);
						} else {
							enteredQty = NumberRound.doubleRound(enteredQty, 0);
						}
						// Total and VAT are zeroed because only the quantity is known here;
						// setSummaryInfo skips rows whose total is not above 0.
						stock.setTransQty(enteredQty);
						stock.setTransTotal(0.0);
						stock.setTransVat(0.0);
						processStock(stock);		
			    	} 
				}
				catch (Exception e) {
					DisplayErrorHandler.displayError(this, e.toString());
				} 
			}
		} else if(requestCode == IntentIntegrator.REQUEST_CODE) {
			// IntentIntegrator.REQUEST_CODE is the code the ZXing integrator uses for the scan
			// started in startBarCodeScanner.
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
			if (scanResult != null) {
				String scannedBarCode = scanResult.getContents();
				if(scannedBarCode != null)
				{
					// The scanned text becomes the search text; setText fires searchTextWatcher,
					// which lower-cases it and filters the list again.
					mCurTextFilter = scannedBarCode;
					((EditText)findViewById(R.id.search_box)).setText(mCurTextFilter);
				}
				else
				{
					Toast.makeText(this, R.string.msg_camera_unavailable, Toast.LENGTH_SHORT).show();
				}				
			} 
		} 
	}
	
	/**
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = true;
        // Only the first back event is handled here and consumed; repeat events from a held key go
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {   
        	if (((newoperation == true || docworkstate != 1) && (proceededstock.size() > 0 || extfiles.size() > 0))) {
	    		showCancelDialog();
	    	} else {
	    		cancelStockData();
	    	}
        } else {
        	res = super.onKeyDown(keyCode, event);
        }
        return res;
	}
	
	/**
	 * Показать диалог отмены внесения нового документа
	 */
	private void showCancelDialog(){
		// The positive answer discards the document and closes the screen; the negative answer
		// leaves the user on it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.lb_cancel_data_title);
		builder.setMessage(R.string.lb_cancel_data_message);
		// Not cancelable, so only the two buttons close it.
		builder.setCancelable(false);
		SaveOnClickListener saveClickListener = new SaveOnClickListener();
		builder.setPositiveButton(getString(R.string.lb_yes), saveClickListener); 
		CancelOnClickListener cancelClickListener = new CancelOnClickListener();
		builder.setNegativeButton(getString(R.string.lb_no), cancelClickListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	//----------------------------------------------------------------------
    //--- Методы обработки событий на активити
    //---------------------------------------------------------------------- 
	
    private final class SaveOnClickListener implements DialogInterface.OnClickListener
    {
    	/**
    	 * Bound to the positive button of the cancel dialog; it ends the activity without saving.
    	 */
    	public SaveOnClickListener()
    	{
    		super();
    	}

	    @Override
		public void onClick(DialogInterface dialog, int which)
		{
	    	//Отменяем внесение документа и закрываем активити
	    	cancelStockData();
		}
    }

    /**
     * Bound to the negative button; it does nothing, so the dialog closes and the activity stays
     * open.
     */
    private final class CancelOnClickListener implements DialogInterface.OnClickListener
    {
    	public CancelOnClickListener()
    	{
    		super();
    	}

	    @Override
		public void onClick(DialogInterface dialog, int which)
		{
	    	//позволяем пользователю остаться на активити
		}
    }
    
    private void cancelStockData()
    { 
    	// Nothing is written, so a document opened for editing keeps the rows it had when it was
    	// last saved.
    	setResult(Activity.RESULT_CANCELED, null);
		finish();
    } 
    
    //----------------------------------------------------------------------
    //--- Методы загрузки данных операции складского учета отгрузки
    //----------------------------------------------------------------------
    private class InitStockData extends AsyncTask<String, String, Void> { 
    	/**
    	 * Runs on a worker thread. The lists are filled here before any adapter is attached,
    	 * because initStockData_FinishStage sets the adapter only after this work returns.
    	 */
    	@Override
    	protected Void doInBackground(String... nothing) {
    		try {			
    			initStockData_AsyncStage();
    		} catch (Exception ex) {
    			// On failure the three stock lists are emptied, so the list shows the empty-data
    			// placeholder instead of a partial load.
    			fullstock.clear();
    			displayedstock.clear();
    			proceededstock.clear();
    			publishProgress(getString(R.string.err_InitOperationDataUnknownException), ex.toString()); 		
    		} 
    		return null;
    	}
    	
    	@Override
    	protected void onProgressUpdate(String... progress) {
    		// Runs on the UI thread, where log can show its alert; progress[0] is the message and
    		// progress[1] the exception text.
    		log(progress[0], progress[1]);
    	}
    	 
    	@Override
    	protected void onPreExecute()
    	{	
    		super.onPreExecute();
    		// Runs on the UI thread before the work starts. While this flag is set, stockAdapter
    		// shows one placeholder row and closeDBIfDestroyed keeps the database open.
    		sStartInitStockDataFlag = true;
    		//Visibility of modal dialog
    		if (sVisibleInitStockDataFlag) {
    			showDialog(DIALOG_DATALOADING_KEY);
    		}
    	}
    
    	@Override
    	protected void onPostExecute(Void result)
    	{
    		super.onPostExecute(result);
    		sStartInitStockDataFlag = false;
    		// If the activity was destroyed meanwhile, the database has now been closed and no
    		// views are touched.
    		if (closeDBIfDestroyed()) return;
    		//Visibility of modal dialog
    		if (sVisibleInitStockDataFlag) {
    			removeDialog(DIALOG_DATALOADING_KEY);
    		}
    		initStockData_FinishStage();
    	} 
    }
    
     /**
      * Called from onCreate. It clears the lists and marks the progress dialog as wanted, and
      * starts a load only when none is already running.
      */
     private void initStockData_StartStage() {
    	//Clear the list of items
    	fullstock.clear();
    	proceededstock.clear();
    	extfiles.clear();

    	sVisibleInitStockDataFlag = true;
    	 
    	if ( ! sStartInitStockDataFlag ) {
    		new InitStockData().execute();
    	}
     }
     
     /**
      * Reads categories, then each category's items, into fullstock on the worker thread. For an
      * existing document each item is also looked up in operations_doc_items; a match copies the
      * saved quantities, prices, price ids, totals, VAT and discounts for all three levels and
      * adds the item to proceededstock.
      */
     private void initStockData_AsyncStage() {
    	 //Get categories
         Cursor cursorCategory = mDataBase.querySQL("SELECT categoryid, name, code FROM stock_categories ORDER BY code");
         if (cursorCategory.moveToFirst()) {
      	   		do {
      	   			String categoryId = cursorCategory.getString(cursorCategory.getColumnIndex("categoryid"));
      	   			// Category row: object type 0, empty parent, and the category id as its own
      	   			// id, so that items can name it as their parent.
      	   			fullstock.add(new StockObject(0,
      	   										  "",
	   						                       	  categoryId,
	   						                       	  cursorCategory.getString(cursorCategory.getColumnIndex("code")),
	   						                       	  cursorCategory.getString(cursorCategory.getColumnIndex("name")),
	   						                       	  ""));
         
      	   			//Get category stock
      	   			Cursor cursorStock = mDataBase.querySQL("SELECT s.stockid, s.code, s.desc, s.categoryid, s.analcode, s.vatid, s.vatvalue, s.price, s.price2, s.price3, s.quantity, s.factqty, s.packsize, s.packdesc, s.units, s.type, s.sortline FROM stock s WHERE s.categoryid = '" + sqlEscape(categoryId) + "' ORDER BY s.sortline");
      	   			if (cursorStock.moveToFirst()) {
      	                   do {
      	                	   Cursor cursorStockDocVal = null;
      	                	   String stockId = cursorStock.getString(cursorStock.getColumnIndex("stockid"));
      	                	   // Only an existing document with a known id is looked up; in a new
      	                	   // one no item gets saved values.
      	                	   if (newoperation != true && docid.length() > 0) {
      	                		   cursorStockDocVal = mDataBase.querySQL("SELECT * FROM operations_doc_items WHERE itemid = '" + sqlEscape(stockId) + "' AND docid = '" + sqlEscape(docid) + "'");   
      	                	   }
      	                	   
      	                	   StockObject tmpStock = new StockObject(1, 
      	                			   								  categoryId, 
      	                				   							  stockId, 
	      	                				   						  cursorStock.getString(cursorStock.getColumnIndex("code")),
	      	                				                       	  cursorStock.getString(cursorStock.getColumnIndex("desc")),
	      	                				                       	  cursorStock.getString(cursorStock.getColumnIndex("analcode")));
      	                				                       	  
      	                	   tmpStock.setVatId(cursorStock.getString(cursorStock.getColumnIndex("vatid")));
      	                	   tmpStock.setVatValue(cursorStock.getDouble(cursorStock.getColumnIndex("vatvalue")));
      	                	   tmpStock.setQty(cursorStock.getDouble(cursorStock.getColumnIndex("quantity")));
      	                	   tmpStock.setFactQty(cursorStock.getDouble(cursorStock.getColumnIndex("factqty")));
      	                	   tmpStock.setPackSize(cursorStock.getDouble(cursorStock.getColumnIndex("packsize")));
      	                	   tmpStock.setPackDesc(cursorStock.getString(cursorStock.getColumnIndex("packdesc")));
      	                	   tmpStock.setUnits(cursorStock.getString(cursorStock.getColumnIndex("units")));
      	                	   tmpStock.setType(cursorStock.getString(cursorStock.getColumnIndex("type")));
      	                	   tmpStock.setPrice(cursorStock.getDouble(cursorStock.getColumnIndex("price")));
      	                	   tmpStock.setPrice2(cursorStock.getDouble(cursorStock.getColumnIndex("price2")));
      	                	   tmpStock.setPrice3(cursorStock.getDouble(cursorStock.getColumnIndex("price3")));
      	                	   // The working prices start as the list prices rounded with
      	                	   // NumberRound to 2 digits; when the item is in the document, the
      	                	   // saved prices replace them.
      	                	   tmpStock.setTransPrice(NumberRound.doubleRound(tmpStock.getPrice(),2));
      	                	   tmpStock.setTransPrice2(NumberRound.doubleRound(tmpStock.getPrice2(),2));
      	                	   tmpStock.setTransPrice3(NumberRound.doubleRound(tmpStock.getPrice3(),2));
      	                	   
      	                	   if(newoperation != true && docid.length() > 0){
      	                		   if (cursorStockDocVal != null) {
      	                			   if (cursorStockDocVal.getCount() > 0) {
      	                				   if (cursorStockDocVal.moveToFirst()) {
      	                					   tmpStock.setTransQty(cursorStockDocVal.getDouble(cursorStockDocVal.getColumnIndex("qty")));
      	                					   tmpStock.setTransPrice(cursorStockDocVal.getDouble(cursorStockDocVal.getColumnIndex("price")));
      	                					   tmpStock.setTransPriceId(cursorStockDocVal.getString(cursorStockDocVal.getColumnIndex("priceid")));
      	                					   tmpStock.setTransTotal(cursorStockDocVal.getDouble(cursorStockDocVal.getColumnIndex("total")));
      	                					   tmpStock.setTransVat(cursorStockDocVal.getDouble(cursorStockDocVal.getColumnIndex("vat")));
      	                					   tmpStock.setTransDiscount(cursorStockDocVal.getDouble(cursorStockDocVal.getColumnIndex("discount")));
      	                					   
      	                					   tmpStock.setTransQty2(cursorStockDocVal.getDouble(cursorStockDocVal.getColumnIndex("qty2")));
         	                				   tmpStock.setTransPrice2(cursorStockDocVal.getDouble(cursorStockDocVal.getColumnIndex("price2")));
         	                				   tmpStock.setTransPriceId2(cursorStockDocVal.getString(cursorStockDocVal.getColumnIndex("priceid2")));
         	                				   tmpStock.setTransTotal2(cursorStockDocVal.getDouble(cursorStockDocVal.getColumnIndex("total2")));
         	                				   tmpStock.setTransVat2(cursorStockDocVal.getDouble(cursorStockDocVal.getColumnIndex("vat2")));
         	                				   tmpStock.setTransDiscount2(cursorStockDocVal.getDouble(cursorStockDocVal.getColumnIndex("discount2")));
         	                				   
         	                				   tmpStock.setTransQty3(cursorStockDocVal.getDouble(cursorStockDocVal.getColumnIndex("qty3")));
         	                				   tmpStock.setTransPrice3(cursorStockDocVal.getDouble(cursorStockDocVal.getColumnIndex("price3")));
         	                				   tmpStock.setTransPriceId3(cursorStockDocVal.getString(cursorStockDocVal.getColumnIndex("priceid3")));
         	                				   tmpStock.setTransTotal3(cursorStockDocVal.getDouble(cursorStockDocVal.getColumnIndex("total3")));
         	                				   tmpStock.setTransVat3(cursorStockDocVal.getDouble(cursorStockDocVal.getColumnIndex("vat3")));
         	                				   tmpStock.setTransDiscount3(cursorStockDocVal.getDouble(cursorStockDocVal.getColumnIndex("discount3")));

         	                				   // An item of a completed document is marked as not
         	                				   // changeable.
         	                				   if(docworkstate == 1){
         	                					   tmpStock.setCanChange(false);
         	                				   }
      	                				   
         	                				   proceededstock.add(tmpStock);         
      	                				   }
      	                			   }
      	                			 
      	                		   }
      	                	   }
      	                	   
      	                	   if(cursorStockDocVal != null){
      	                		   cursorStockDocVal.close();
      	                	   }   
      	                	   
      	                	   // Applies the same lock to every item of an existing, completed
      	                	   // document, including items that were not in it.
      	                	   if(newoperation != true && docworkstate == 1){
      	                		   tmpStock.setCanChange(false);
      	                	   }
      	                	   
      	                	   fullstock.add(tmpStock); 
      	                       
      	                   } while (cursorStock.moveToNext());
      	               }
      	   			//Close cursor
      	   			cursorStock.close();
      	   		} while (cursorCategory.moveToNext());
         }
         //Close cursor
         cursorCategory.close();
         
         //Remove empty categories of positions
         int i;
         // Walks backwards so that removing an entry does not shift entries still to be checked;
         // haveChild is false for a category with no items, so that category is dropped.
         for (i = fullstock.size()-1; i >= 0; i--) {
        	 if (fullstock.get(i).getObjectType() == 0 && haveChild(fullstock.get(i)) == false) {
        		  fullstock.remove(i);
        	 }
         }
         
         //Set first displayed stock list
         displayedstock.clear();
         // First display list: no filter has run yet, so each entry shows with whatever visible
         // flag StockObject gives it.
         for (i=0; i < fullstock.size(); i++) {
         	  if (fullstock.get(i).isVisible() == true) {
         		  displayedstock.add(fullstock.get(i));
         	  }
         }
         
         // Photo files and barcodes are loaded only for an existing document with an id; extfiles
         // was cleared in the start stage, so it now holds just this document's files.
         if(newoperation != true && docid.length() > 0){
          	Cursor cursorExtFiles = mDataBase.querySQL("SELECT * FROM operations_doc_extfiles WHERE docid = '" + sqlEscape(docid) + "' ");   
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
         
         if(newoperation != true && docid.length() > 0){
        	 Cursor cursorBarCodes = mDataBase.querySQL("SELECT * FROM operations_doc_stockbrcodes WHERE docid = '" + sqlEscape(docid) + "' ");   
        	 if (cursorBarCodes.moveToFirst()) {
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
      * Runs on the UI thread after the load. Proceed is enabled only for an editable document that
      * already has items, and attaching the adapter here is what first fills the list.
      */
     private void initStockData_FinishStage()  {
    	 sVisibleInitStockDataFlag = false;
    	
    	 if ((newoperation == true || docworkstate != 1) && proceededstock.size() > 0) {
         	findViewById(R.id.btProceed).setEnabled(true); 
         }
    	          
    	 //Set list of categories and items in activity interface
    	 stockListView.setAdapter(new stockAdapter(this));
    	 
         setSummaryInfo();
       
     }
    
    /**
     * Writes the document on a worker thread; only a run that finishes without an exception closes
     * the activity.
     */
    private class SaveStockData extends AsyncTask<String, String, Void> { 
    	/**
    	 * Set in doInBackground when the save throws, and read in onPostExecute.
    	 */
    	private boolean failed = false;

    	@Override
    	protected Void doInBackground(String... nothing) {
    		try {			
    			saveStockData_AsyncStage();
    		} catch (Exception ex) {
    			failed = true;
    			publishProgress(getString(R.string.err_SaveOperationDataUnknownException), ex.toString()); 		
    		} 
    		return null;
    	}
    	
    	@Override
    	protected void onProgressUpdate(String... progress) {
    		log(progress[0], progress[1]);
    	}
    	 
    	@Override
    	protected void onPreExecute()
    	{	
    		super.onPreExecute();
    		// While this is set, another confirm starts no second save, and the database stays
    		// open past onDestroy.
    		sStartSaveStockDataFlag = true;
    		//Visibility of modal dialog
    		if (sVisibleSaveStockDataFlag) {
    			showDialog(DIALOG_DATASAVING_KEY);
    		}
    	}
    
    	@Override
    	protected void onPostExecute(Void result)
    	{
    		super.onPostExecute(result);
    		sStartSaveStockDataFlag = false;
    		// On a destroyed activity the database has now been closed, and neither the dialog nor
    		// the result is touched.
    		if (closeDBIfDestroyed()) return;
    		//Visibility of modal dialog
    		if (sVisibleSaveStockDataFlag) {
    			removeDialog(DIALOG_DATASAVING_KEY);
    		}
    		// After a failed save the error alert stays and so does the screen.
    		if (!failed) saveStockData_FinishStage();
    	} 
    }
    
    /**
     * Repeated confirms while a save is running start nothing new; the running task finishes the
     * activity.
     */
    private void saveStockData_StartStage() {
    	sVisibleSaveStockDataFlag = true;
    	 
    	if ( ! sStartSaveStockDataFlag ) {
    		new SaveStockData().execute();
    	}
    }
    
    /**
     * Escapes single quotes for use inside a SQL string literal
     */
    private static String sqlEscape(String value) {
    	// Doubles single quotes so that a value such as it's becomes it''s inside '...'; null
    	// passes through unchanged.
    	return value == null ? null : value.replace("'", "''");
    }
    
    /**
     * Order matters: the four tables are created if missing, then the old rows of an edited
     * document are deleted, then the header, items, photo files and barcodes are inserted under
     * one docid, and finally the route point is marked processed. Any exception stops the
     * remaining steps and is reported by SaveStockData.
     */
    private void saveStockData_AsyncStage() { 
    	if (SetupPreferencesActivity.getBlockFakeGPS(this) > 0) { 
        	DeviceLocationManager.checkFakeGPS(this, false);
        }
    	// Runs before the header is built; the header reads DBMain.sAgentId for its merchid
    	// column.
    	mDataBase.correctAgentInfo();      	

    	mDataBase.execSQL("CREATE TABLE IF NOT EXISTS operations_doc_head " +
                "(docid TEXT,central_docid TEXT,workstate SMALLINT NOT NULL,oper_id TEXT,oper_code INTEGER,oper_type INTEGER,posid TEXT," +
                "docdate DATE DEFAULT (CURRENT_DATE),doctime TIME DEFAULT (CURRENT_TIME),latitude FLOAT,longitude FLOAT," +
                "battery_level INTEGER,hwid TEXT,merchid TEXT,routeid TEXT,total FLOAT,vat FLOAT,discount FLOAT,received FLOAT,paytype INTEGER,paymentdate DATE," +
                "total2 FLOAT,vat2 FLOAT,discount2 FLOAT,received2 FLOAT,paytype2 INTEGER,paymentdate2 DATE," +
                "total3 FLOAT,vat3 FLOAT,discount3 FLOAT,received3 FLOAT,paytype3 INTEGER,paymentdate3 DATE," +
                "custrefstr TEXT,notes TEXT,calcvalue FLOAT);");
    	
    	mDataBase.execSQL("CREATE TABLE IF NOT EXISTS operations_doc_items " +
                 "(docid TEXT,itemid TEXT,itemcode INTEGER,qty REAL,price FLOAT,priceid TEXT,total FLOAT,vat FLOAT,discount FLOAT," +
                 "qty2 REAL,price2 FLOAT,priceid2 TEXT,total2 FLOAT,vat2 FLOAT,discount2 FLOAT," +
                 "qty3 REAL,price3 FLOAT,priceid3 TEXT,total3 FLOAT,vat3 FLOAT,discount3 FLOAT," +
                 "state INTEGER,date TEXT,time TEXT,note TEXT," +
                 "numval1 REAL,numval2 REAL,numval3 REAL,numval4 REAL,numval5 REAL,strval1 TEXT,strval2 TEXT,strval3 TEXT,strval4 TEXT,strval5 TEXT,prmcode TEXT," +
                 "calcvalue FLOAT);");
    	
    	mDataBase.execSQL("CREATE TABLE IF NOT EXISTS operations_doc_extfiles " +
    			"(docid TEXT,filename TEXT,workstate SMALLINT NOT NULL);");
    	
    	mDataBase.execSQL("CREATE TABLE IF NOT EXISTS operations_doc_stockbrcodes " +
    			"(docid TEXT,stockid TEXT,barcode TEXT,workstate SMALLINT NOT NULL);");
    	    	
    	// A new document, or one without an id, gets a random UUID. An existing document keeps its
    	// id, so its rows are replaced in place rather than duplicated.
    	if(newoperation == true || this.docid == null || this.docid.length() <= 0){
    		this.docid = UUID.randomUUID().toString();
    	} else {
    		// Deletes the document's rows from all four tables, so the inserts below rebuild it
    		// from the current screen state.
    		mDataBase.execSQL("DELETE FROM operations_doc_items WHERE docid = '" + sqlEscape(this.docid) + "'");
    		mDataBase.execSQL("DELETE FROM operations_doc_head WHERE docid = '" + sqlEscape(this.docid) + "'");
    		mDataBase.execSQL("DELETE FROM operations_doc_extfiles WHERE docid = '" + sqlEscape(this.docid) + "'");
    		mDataBase.execSQL("DELETE FROM operations_doc_stockbrcodes WHERE docid = '" + sqlEscape(this.docid) + "'");
    	}
    	
    	String hwid = (new DeviceID(this)).getDeviceID(); 

    	// Both formats read the same Date, so docdate and doctime describe one instant; HH is the
    	// 24-hour clock, so 2 pm gives 14:00:00.
    	SimpleDateFormat sdf_d = new SimpleDateFormat("yyyy-MM-dd");  
    	SimpleDateFormat sdf_t = new SimpleDateFormat("HH:mm:ss");
    	Date currDate = new Date();    	
        
    	// When no location is available, latitude and longitude are stored as 0.0.
    	Location location = DeviceLocationManager.getCurrentLocation();
        
    	//запись даты , номера накладной и времени создания
        StringBuilder  Query=new StringBuilder()
        .append("INSERT INTO ")
        .append("operations_doc_head")
        .append(" (")
        .append("docid,docdate,doctime,latitude,longitude,battery_level,workstate,oper_id,oper_code,oper_type,posid,hwid,merchid,routeid,total,vat,discount,received,paytype,paymentdate,total2,vat2,discount2,received2,paytype2,paymentdate2,total3,vat3,discount3,received3,paytype3,paymentdate3,custrefstr,notes")
        .append(")")
        .append(" VALUES (")
        .append("'").append(sqlEscape(this.docid)).append("'")
        .append(",")
        .append("'").append(sdf_d.format(currDate)).append("'")
        .append(",")
        .append("'").append(sdf_t.format(currDate)).append("'")
        .append(",")
        .append("").append(location != null ? location.getLatitude() : 0.0).append("")
        .append(",")
        .append("").append(location != null ? location.getLongitude() : 0.0).append("")
        .append(",")
        .append("").append(BatteryInfo.getBatteryLevel(this)).append("")
        .append(",")
        .append("").append(0).append("")
        .append(",")
        .append("'").append(sqlEscape(operid)).append("'")
        .append(",")
        .append("").append(opercode).append("")
        .append(",")
        .append("").append(opertype).append("")
        .append(",")
        .append("'").append(sqlEscape(posid)).append("'")
        .append(",")
        .append("'").append(hwid).append("'")
        .append(",")
        .append("'").append(DBMain.sAgentId).append("'")
        .append(",")
        .append("'").append(sqlEscape(routeid)).append("'")
        .append(",")
        .append("").append(0).append("")
        .append(",")
        .append("").append(0).append("")
        .append(",")
        .append("").append(0).append("")
        .append(",")
        .append("").append(0).append("")
        .append(",")
        .append("").append("0").append("")
        .append(",")
        .append("'").append("").append("'")
        .append(",")
        .append("").append(0).append("")
        .append(",")
        .append("").append(0).append("")
        .append(",")
        .append("").append(0).append("")
        .append(",")
        .append("").append(0).append("")
        .append(",")
        .append("").append("0").append("")
        .append(",")
        .append("'").append("").append("'")
        .append(",")
        .append("").append(0).append("")
        .append(",")
        .append("").append(0).append("")
        .append(",")
        .append("").append(0).append("")
        .append(",")
        .append("").append(0).append("")
        .append(",")
        .append("").append("0").append("")
        .append(",")
        .append("'").append("").append("'")
        .append(",")
        .append("'").append("").append("'")
        .append(",")
        .append("'").append(sqlEscape(docnote)).append("'")
        .append(")");

        // Header row: workstate 0; totals, VAT, discounts and received amounts 0; paytypes 0 and
        // empty payment dates for all three levels; empty custrefstr and the note from the confirm
        // dialog. calcvalue is not part of the insert.
        mDataBase.execSQL(Query.toString());
        
        //Save items for document
        int i;
        StockObject tmpStock = null;
        // One row per processed item, with its quantities, prices, price ids, totals, VAT and
        // discounts for all three levels; state and the numeric extras are 0, and date, time,
        // note, the text extras and prmcode are empty strings.
        for (i=0; i < proceededstock.size(); i++) {
        	tmpStock = proceededstock.get(i);
        	
        	 mDataBase.execSQL("INSERT INTO operations_doc_items " +
                     "(docid,itemid,itemcode,qty,price,priceid,total,vat,discount,qty2,price2,priceid2,total2,vat2,discount2,qty3,price3,priceid3,total3,vat3,discount3,state,date,time,note,numval1,numval2,numval3,numval4,numval5,strval1,strval2,strval3,strval4,strval5,prmcode)" +
                     " VALUES (" +
                     "'" + sqlEscape(docid) + "'" +
                     "," + "'" + tmpStock.getId().trim() + "'" + 
                     "," + "'" + tmpStock.getCode().trim() + "'" +
                     "," + tmpStock.getTransQty() + 
                     "," + tmpStock.getTransPrice() + 
                     "," + "'" + tmpStock.getTransPriceId() + "'" + 
                     "," + tmpStock.getTransTotal() + 
                     "," + tmpStock.getTransVat() + 
                     "," + tmpStock.getTransDiscount() + 
                     "," + tmpStock.getTransQty2() + 
                     "," + tmpStock.getTransPrice2() + 
                     "," + "'" + tmpStock.getTransPriceId2() + "'" +
                     "," + tmpStock.getTransTotal2() + 
                     "," + tmpStock.getTransVat2() + 
                     "," + tmpStock.getTransDiscount2() + 
                     "," + tmpStock.getTransQty3() + 
                     "," + tmpStock.getTransPrice3() + 
                     "," + "'" + tmpStock.getTransPriceId3() + "'" +
                     "," + tmpStock.getTransTotal3() + 
                     "," + tmpStock.getTransVat3() + 
                     "," + tmpStock.getTransDiscount3() + 
                     "," + "0" +
                     "," + "''" + 
                     "," + "''" + 
                     "," + "''" + 
                     "," + 	"0"  + 
                     "," + 	"0"  + 
                     "," + 	"0"  + 
                     "," + 	"0"  + 
                     "," + 	"0"  + 
                     "," + "''"  + 
                     "," + "''"  + 
                     "," + "''"  + 
                     "," + "''"  + 
                     "," + "''"  + 
                     "," + "''" +
                     ")");
        }   
        
        // One row per photo file, with its path and state under the document id.
        ExtFileInfo tmpextfileinfo = null;
        for (i=0; i < extfiles.size(); i++) {
        	tmpextfileinfo = extfiles.get(i);
        	
        	mDataBase.execSQL("INSERT INTO operations_doc_extfiles " +
                     "(docid,filename,workstate)" +
                     " VALUES (" +
                     "'" + sqlEscape(docid) + "'" +
                     "," + "'" + sqlEscape(tmpextfileinfo.getFilePath()) + "'" + 
                     "," + tmpextfileinfo.getFileState() + 
                     ")");
        }
        
        StockBarCodeInfo tmpstockbrcodeinfo = null;
        // One row per barcode, with its stock id, code and state under the document id.
        for (i=0; i < stockbarcodes.size(); i++) {
        	tmpstockbrcodeinfo = stockbarcodes.get(i);
        	
        	mDataBase.execSQL("INSERT INTO operations_doc_stockbrcodes " +
                     "(docid,stockid,barcode,workstate)" +
                     " VALUES (" +
                     "'" + sqlEscape(docid) + "'" +
                     "," + "'" + sqlEscape(tmpstockbrcodeinfo.getStockId()) + "'" + 
                     "," + "'" + sqlEscape(tmpstockbrcodeinfo.getBarCode()) + "'" +
                     "," + tmpstockbrcodeinfo.getState() + 
                     ")");
        }        
        
        //Set route as processed
        String tmpRouteID = "", tmpPosID = "";
        tmpRouteID = routeid;
        tmpPosID = posid;
        // A dayroute_poses row is marked processed only when there is a route id, and only the row
        // for this route and point.
        if (routeid.length() > 0) {
        	mDataBase.execSQL("UPDATE dayroute_poses SET processed = 1 WHERE routeid = '" + sqlEscape(tmpRouteID) + "' " +
            		" AND posid = '" + sqlEscape(tmpPosID) + "' ");
        } 
    } 
    

    /**
     * Reports success to the caller; it runs only after the rows have been written.
     */
    private void saveStockData_FinishStage() {
    	sVisibleSaveStockDataFlag = false;
    	
    	setResult(Activity.RESULT_OK, null);
    	finish();
    }
    
    /**
     * Shows an alert only when there is error text and the activity has not been destroyed,
     * because a dialog cannot be attached to a destroyed activity.
     */
    private void log(String msg, String error) {
    	if ( error != null && !mDestroyed )
    	{
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setMessage(msg + ":\n" + error)
	    	       .setTitle(android.R.string.dialog_alert_title)
	    	       .setPositiveButton(android.R.string.ok, null)
	    	       .setCancelable(true)
	    	       .show();
    	}
    }
      
    //----------------------------------------------------------------------
    //--- Вспомогательные методы
    //----------------------------------------------------------------------
    private boolean haveChild(StockObject stock) {
    	// True only for a non-item entry (type other than 1) that some fullstock entry names as
    	// its parent; items always give false. Example: category C is kept if any item's parent is
    	// C.
    	if (stock.getObjectType() != 1) {
    		for(int i = 0; i < fullstock.size(); i++) {
    			if (fullstock.get(i).getParent().equals(stock.getId())) {
    				return true;
    			}
    		}
    	} else {
    		return false;
    	}
    	return false;
    }
      
    /**
     * Applies a changed item, but only in an editable document (docworkstate 0). The item is
     * removed from proceededstock by id and added back only if one of its three quantities is
     * above 0, so each id appears at most once. Example: entering 0 for a processed item removes
     * it and its row loses the highlight.
     */
    private void processStock(StockObject stock) { 
    	int i;
    	
    	if(docworkstate == 0) {
    		for(i=0; i < proceededstock.size(); i++) {
    			if (proceededstock.get(i).getId().equals(stock.getId())) {
    				proceededstock.remove(i);
    				break;
    			}
    		}
    		if (stock.getTransQty() > 0 || stock.getTransQty2() > 0 || stock.getTransQty3() > 0) {  
    			proceededstock.add(stock);
    		}
    		// Enabled even if proceededstock has just become empty; onClick checks the size before
    		// confirming.
    		findViewById(R.id.btProceed).setEnabled(true); 
    		
    		// Puts this object at the matching id in the display list and the full list, then
    		// redraws the rows so that the highlight and the quantity text follow.
    		for(i=0; i < displayedstock.size(); i++) {
    			if (displayedstock.get(i).getId().equals(stock.getId())) {
    				displayedstock.set(i, stock);
    				break;
    			}
    		}
    		for(i=0; i < fullstock.size(); i++) {
    			if (fullstock.get(i).getId().equals(stock.getId())) {
    				fullstock.set(i, stock);
    				break;
    			}
    		}
    		
    		//Set list of categories and items in activity interface  
    		((BaseAdapter)stockListView.getAdapter()).notifyDataSetChanged();
    		
    		//Update summary info
    		setSummaryInfo();
    	}
    }
 
    /**
     * Linear search by id; getView calls it for each item row to choose the highlighted layout.
     */
    private boolean isProcessed(StockObject stock) {
    	boolean res = false;
    	for(int i = 0; i < proceededstock.size(); i++) {
    		if (proceededstock.get(i).getId().equals(stock.getId())) {
    			res = true;
    			break;
    		}
    	}
    	return res;
    }
    
    /**
     * Shows the note editor with Save and Cancel buttons; the note is read only when Save is
     * pressed, and Save starts the save task.
     */
    private void ConfirmDialog()
    {
    	//Fake GPS verification
    	if (SetupPreferencesActivity.getBlockFakeGPS(this) > 0) { 
        	DeviceLocationManager.checkFakeGPS(this, false);
        }
    	
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.operation_confirm, null);
		
		//Set doc note in EditText
		((EditText)layout.findViewById(R.id.doc_note)).setText(docnote);
		
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);   
    	builder.setView(layout);
    	builder.setCancelable(true); 
    	
    	//add button listener (ok)
    	final ConfirmOkOnClickListener confirmOkListener = new ConfirmOkOnClickListener(this);
		builder.setPositiveButton(getString(R.string.lb_save), confirmOkListener); 
		
		//add button listener (cancel)
		final ConfirmCancelOnClickListener confirmCancelListener = new ConfirmCancelOnClickListener(this);
		builder.setNegativeButton(getString(R.string.lb_cust_cancel), confirmCancelListener);
		
		//create dialog and show it
		AlertDialog dialog = builder.create();   
		if (dialog != null) {   
		    dialog.show();  
		}
    }

    private final class ConfirmOkOnClickListener implements DialogInterface.OnClickListener
    {
    	private Context context;
    	public ConfirmOkOnClickListener(Context context)
    	{
    		super();
    		this.context = context;
    	}
 
	    /**
	     * The note is read from this dialog's own view, because ConfirmDialog inflates a new
	     * layout on each call.
	     */
	    @Override
		public void onClick(DialogInterface dialog, int which)
		{
	    	//Get doc note value
	    	docnote = ((EditText)((Dialog)dialog).findViewById(R.id.doc_note)).getText().toString();
	    	
	    	saveStockData_StartStage();
		}
    }
    
     /**
      * Cancel does nothing: the dialog closes and the quantities stay as entered.
      */
     private final class ConfirmCancelOnClickListener implements DialogInterface.OnClickListener
    {
    	private Context context;
    	public ConfirmCancelOnClickListener(Context context)
    	{
    		super();
    		this.context = context;
    	}
 
	    @Override
		public void onClick(DialogInterface dialog, int which)
		{
		}
    } 
    
    /**
     * Sends the current photo list and docworkstate; the result comes back under MSG_EXT_PHOTO.
     */
    private void StartExtPhotoFiles(){
    	try{
	    	Intent extPhotoActivity = new Intent(this, ExtPhotoFilesActivity.class);
	    	extPhotoActivity.putParcelableArrayListExtra("com.quanolin.android.mobilesop.operations.ExtFileInfo", extfiles);
	    	extPhotoActivity.putExtra("docworkstate", docworkstate); 
	    	startActivityForResult(extPhotoActivity, MSG_EXT_PHOTO);
    	}
    	catch (Exception e) {
			DisplayErrorHandler.displayError(this, e.toString());
		} 
    } 
	
   /**
    * @see android.app.Activity#onCreateDialog(int)
    */
   @Override
   protected Dialog onCreateDialog(int id) {
       // Called once per id by the managed-dialog mechanism. The progress dialogs cannot be
       // cancelled by the user, so they stay until the task calls removeDialog.
       Dialog dialog = null;
       switch (id) {
       case DIALOG_DATALOADING_KEY: {
               ProgressDialog progressDialog = new ProgressDialog(this);
               progressDialog.setMessage(getString(R.string.msg_dataLoading));
               progressDialog.setIndeterminate(true);
               progressDialog.setCancelable(false);

               dialog = progressDialog;
               break;
           }
       case DIALOG_DATASAVING_KEY: {
               ProgressDialog progressDialog = new ProgressDialog(this);
               progressDialog.setMessage(getString(R.string.msg_dataSaving));
               progressDialog.setIndeterminate(true);
               progressDialog.setCancelable(false);

               dialog = progressDialog;
               break;
           }
       case DIALOG_ENTER_NUMBER_ID: {
           dialog = dlgEnterNumber.onCreateDialog();
           break;
       }
       }
       return dialog;
   }
     
   /**
    * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
       // Runs before each showing of a managed dialog, so the quantity dialog is filled with the
       // tapped item's name and current quantity every time it opens.
       switch (id)
       {
       case DIALOG_ENTER_NUMBER_ID: {
    	   if (dlgEnterNumber.getOperation() == 4) {
    		   //What number we entering
    		   StockObject stock = (StockObject)dlgEnterNumber.getTag();
    		   if (stock != null) {
    			   // The last argument is 1 for the units kept to three decimals and 0 for all
    			   // others, the same rule the OK listener uses when rounding.
    			   if (stock.getUnits().equals("1") || stock.getUnits().equals("2") || (stock.getUnits().equals("4") && stock.getType().equals("0"))) {
    				   dlgEnterNumber.initValues(getString(R.string.lb_stock_qty) + " " + stock.getDesc(), stock.getTransQty(), 1);
    			   } else {
    				   dlgEnterNumber.initValues(getString(R.string.lb_stock_qty) + " " + stock.getDesc(), stock.getTransQty(), 0);
    			   }
    		   }
    		   break;
    	   }
    	   break;
       }
       default: {
           break;
       }
       }
   }
   
   /**
    * Collects the total and VAT of processed items whose total is above 0; all other slots stay 0.
    * Example: two items with totals 12.5 and 0 give the total array {12.5, 0}, and only the first
    * item's VAT is copied. Both arrays go to NumberRound.doubleAdditionRound with 2 digits.
    */
   private void setSummaryInfo(){
           
           //Set total and vat
	   double[] transtotal = new double[proceededstock.size()], transvat = new double[proceededstock.size()];
           for (int i=0; i < proceededstock.size(); i++) {
                   StockObject tmpStock = proceededstock.get(i);
                   if (tmpStock != null) {
                           if (tmpStock.getTransTotal() > 0) {
                                   transtotal[i] = tmpStock.getTransTotal();
                                   transvat[i] = tmpStock.getTransVat();
                           }
                   }
           }           
           oper_total = NumberRound.doubleAdditionRound(transtotal, 2);
           oper_vat = NumberRound.doubleAdditionRound(transvat, 2);

           StringBuffer sbTotal = new StringBuffer();
           sbTotal.append(getString(R.string.lb_oper_summary_title)).append(" ")
                          .append(String.format("%.2f", oper_total)).append(" ")
                          .append(getString(R.string.lb_oper_summary_title_vat)).append(" ")
                          .append(String.format("%.2f", oper_vat)).append("; ");
   }

   /**
    * Recomputes the visibility of every category; items get their flags inside
    * filterItemByCriteria_inCategory. A category stays visible while at least one of its items
    * matches, even when it is collapsed.
    */
   private void setItemVisibility()
   {
           for (int i=0; i < fullstock.size(); i++) {
                   StockObject tmp = fullstock.get(i);
                   if (tmp.getObjectType() == 0) {
                           if (filterItemByCriteria_inCategory(tmp.getId(), tmp.isCollapsed()) > 0) {
                                   tmp.setVisible(true);
                           } else {
                                   tmp.setVisible(false);
                           }
                   }
           }
   }

   /**
    * Counts the items under categoryId that match the filter, recursing into child categories, and
    * sets each item's visibility: a matching item shows only when its category is expanded, and a
    * non-matching item is hidden. Example: with filter "mi", items Milk and Bread in an expanded
    * category give a count of 1, with Milk shown and Bread hidden.
    */
   private int filterItemByCriteria_inCategory(String categoryId, boolean collapsed)
   {
	   int filtered_item_count = 0;
           for (int i=0; i < fullstock.size(); i++) {
                   StockObject tmp = fullstock.get(i);
                   if (tmp.getParent().equals(categoryId)) {
                           if (tmp.getObjectType() == 0) {
                                   filtered_item_count += filterItemByCriteria_inCategory(tmp.getId(), tmp.isCollapsed());
                           } else {
                                   boolean item_filtered = false;
                                   if (mCurTextFilter.length() > 0) {
                                           final String desc = tmp.getDesc().toLowerCase();
                                           // The filter is lower-cased by searchTextWatcher, so
                                           // together with the lower-cased description the match
                                           // ignores case.
                                           if (desc.contains(mCurTextFilter)) {
                                                   item_filtered = true;
                                           }
                                   } else {
                                           item_filtered = true;
                                   }

                                   if (item_filtered) {
                                           filtered_item_count++;
                                           if(collapsed == true){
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
    * Rebuilds displayedstock in fullstock order from the visible flags and tells the list to
    * redraw.
    */
   private void updateDisplayedValues(){
           displayedstock.clear();
           for (int i = 0; i < fullstock.size(); i++){
                   if ( fullstock.get(i).isVisible() ) {
                           displayedstock.add(fullstock.get(i));
                   }
           }

           ((BaseAdapter)stockListView.getAdapter()).notifyDataSetChanged();
   }
   
   /**
    * If any category is expanded, all categories collapse; otherwise all expand. Example: with
    * three categories and one expanded, all three collapse, and a second press expands them all.
    */
   private void MinMaxGroups(){
           boolean isExpandedExist = false;

           for (int i=0; i < fullstock.size(); i++) {
                   StockObject tmp = fullstock.get(i);
                   if (tmp.getObjectType() == 0 && tmp.isCollapsed() != true) {
                           isExpandedExist = true;
                   }
           }

           for (int i=0; i < fullstock.size(); i++) {
                   StockObject tmp = fullstock.get(i);
                   if (tmp.getObjectType() == 0) {
                           tmp.setCollapsed(isExpandedExist);
                   }
           }

           setItemVisibility();
           updateDisplayedValues();
   }
   
   /**
    * Linear search of fullstock by id; returns null when no entry matches, and the caller checks
    * for that.
    */
   private StockObject getStockById(String stockId){
	   StockObject stock = null;
	   StockObject tmpStock = null;
	   
	   for(int i = 0; i < fullstock.size(); i++){
		   tmpStock = fullstock.get(i);
		   if(tmpStock.getId().equals(stockId)){
			   stock = tmpStock;
			   break;
		   }
	   }
	   return stock;
   }
   
   /**
    * ZXing's IntentIntegrator launches the scanner; its result comes back to onActivityResult
    * under IntentIntegrator.REQUEST_CODE.
    */
   public void startBarCodeScanner(){
	   IntentIntegrator scanIntegrator = new IntentIntegrator(this);
	   scanIntegrator.initiateScan();
   }
   
   private class TransValuesOnClickListener implements View.OnClickListener{
       private Context parentContext = null;

       TransValuesOnClickListener(Context context) {
           super();
           parentContext = context;
       }

       public void onClick(View v) { 
         switch (v.getId()) { 
           case R.id.stock_operation_result_trans:
        	   // With the barcode preference above 0, the quantity comes from
        	   // StockBarCodesActivity; otherwise the number dialog opens for the item stored in
        	   // the view's tag.
        	   if (SetupPreferencesActivity.getOrderQtyByBarCode(parentContext) > 0) {
        		   StartScanBarcode((StockObject)v.getTag());
        	   } else {
        		   dlgEnterNumber.setTag((StockObject)v.getTag());
        		   dlgEnterNumber.setOperation(MSG_STOCK_QTY);
        		   showDialog(DIALOG_ENTER_NUMBER_ID);
        	   }
               break;
           }
       }
   }

   /**
    * Class handles user click on stock item. If category clicked we expand/collapse categories
    */
   private class StockListOnItemClickListener implements AdapterView.OnItemClickListener
   {
       private Context parentContext = null;

       StockListOnItemClickListener(Context context)
       {
           super();
           parentContext = context;
       }

       @Override
       public void onItemClick(AdapterView<?> parent, View view, int position, long id)
       {
           // When nothing is visible, the adapter shows one placeholder row at position 0; this
           // check ignores taps on it.
           if (position < displayedstock.size() ) {            
               if (displayedstock.get(position).getObjectType() == 0) {
                   processGroupClick(parent, view, position, id);
               } else {                    	
            	   if (SetupPreferencesActivity.getOrderQtyByBarCode(parentContext) > 0) {
            		   StartScanBarcode(displayedstock.get(position));
            	   } 
            	   else {
		               dlgEnterNumber.setTag(displayedstock.get(position));
		               dlgEnterNumber.setOperation(MSG_STOCK_QTY);
		               showDialog(DIALOG_ENTER_NUMBER_ID);
            	   }
               }
           }
       }

       /**
        * Flips the collapsed flag of the category with the clicked id. fullstock and
        * displayedstock share the object, so the search finds the clicked entry itself.
        */
       private void processGroupClick(AdapterView<?> parent, View view, int position, long id)
       {
           String categoryId = displayedstock.get(position).getId();
           boolean collapsed = displayedstock.get(position).isCollapsed();
           for (int i = 0; i < fullstock.size(); i++) {
                   if (fullstock.get(i).getId().equals(categoryId)){
                           fullstock.get(i).setCollapsed(!collapsed);
                           break;
                   }
           }
           setItemVisibility();
           updateDisplayedValues();
       }
   }
   
   private final class EnterNumberOkOnClickListener implements DialogInterface.OnClickListener
	{
		private Context parentContext;

	    public EnterNumberOkOnClickListener(Context context)
	    {
	        super();
	        parentContext = context;
	    }

	    @Override
		public void onClick(DialogInterface dialog, int which)
		{
	    	// Acts only for a quantity entry; the dialog's tag is the item stored when the dialog
	    	// was opened.
	    	if (dlgEnterNumber.getOperation() == MSG_STOCK_QTY) {
				//What number we enetering
	    		StockObject stock = (StockObject)dlgEnterNumber.getTag();
				if (stock != null) {
					// Rounded with the unit rule used for barcode results: three digits for the
					// fractional units, 0 digits for the others.
					double enteredQty = dlgEnterNumber.getNumber();
					if (stock.getUnits().equals("1") || stock.getUnits().equals("2") || (stock.getUnits().equals("4") && stock.getType().equals("0"))) {
						enteredQty = NumberRound.doubleRound(enteredQty, 3);
					} else {
						enteredQty = NumberRound.doubleRound(enteredQty, 0);
					}
					stock.setTransQty(enteredQty);
					stock.setTransTotal(0.0);
					stock.setTransVat(0.0);
					processStock(stock);		
				} 
	    	}
		}
	}

	/**
	 * Cancel leaves the item and its quantity unchanged.
	 */
	private final class EnterNumberCancelOnClickListener implements DialogInterface.OnClickListener
	{
		private Context parentContext;
	    public EnterNumberCancelOnClickListener(Context context)
	    {
	        super();
	        parentContext = context;
	    }

	    @Override
		public void onClick(DialogInterface dialog, int which)
		{
		}
	}
   
   private class searchTextWatcher implements TextWatcher {
	   public searchTextWatcher(){
		   super();
	   }
	   
       @Override
       public void afterTextChanged(Editable s) { 
       }

       @Override
       public void beforeTextChanged(CharSequence s, int start, int count, int after) { 
       }

       @Override
       public void onTextChanged(CharSequence s, int start, int before, int count) {
               // Each change lower-cases the whole text into the filter and filters the list again
               // at once.
               mCurTextFilter = s.toString().toLowerCase();
               setItemVisibility();
               updateDisplayedValues();
       }
   }
   
   /**
    * Custom adapter to use custom Layout for ListItem. 
    */
   private class stockAdapter extends BaseAdapter
   {
       /** Allows to instantiate layouts from XML */
       private LayoutInflater mInflater;
       private Context mContext;

       public stockAdapter(Context context)
       {
           mContext = context;
           mInflater = LayoutInflater.from(context);
       }

       /**
        * @see android.widget.Adapter#getCount()
        */
       @Override
       public int getCount()
       {
           // Reports one row while loading or when nothing is visible, for the placeholder, and
           // otherwise one row per displayed entry. Example: 0 visible entries give 1 row, and 5
           // give 5.
           return sStartInitStockDataFlag || displayedstock.size() == 0 ? 1 : displayedstock.size();
       }

       /**
        * @see android.widget.Adapter#getItem(int)
        */
       @Override
       public Object getItem(int position)
       {
           return displayedstock.get(position);
       }

       /**
        * @see android.widget.Adapter#getItemId(int)
        */
       @Override
       public long getItemId(int position)
       {
           return position;
       }

       /**
        * Create item view (if convertView is null, or reuse convertView) for a stock item or a category.
        * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
        */
       @Override
       public View getView(int position, View convertView, ViewGroup parent)
       {
           // Chooses among three layouts: placeholder, item (plain, or highlighted when processed)
           // and category. A recycled view is reused only when its root id matches the layout
           // needed; otherwise a new one is inflated.
           try {
               // Placeholder row: centred empty-data text, with the divider and the quantity area
               // hidden.
               if (sStartInitStockDataFlag || position >= displayedstock.size()) {
                   if (convertView == null) {
                           convertView = mInflater.inflate(R.layout.stock_operation_result, null);
                   } else {
                           if ( convertView.getId() != R.id.stock_operation_result ) {
                                   convertView = mInflater.inflate(R.layout.stock_operation_result, null);
                           }
                   }

                   ((TextView)convertView.findViewById(R.id.info_desc)).setGravity(Gravity.CENTER_HORIZONTAL);
                   ((TextView)convertView.findViewById(R.id.info_desc)).setText(getString(R.string.lb_empty_data));
                   ((LinearLayout)convertView.findViewById(R.id.stock_operation_result_divider)).setVisibility(View.GONE);
                   ((LinearLayout)convertView.findViewById(R.id.stock_operation_result_trans)).setVisibility(View.GONE);
               } else {
                   StockObject stock = displayedstock.get(position);
                   if ( stock != null ) {
                           if ( stock.getObjectType() == 1 ) {
                                   if (convertView == null) {
                                           if (isProcessed(stock) == true) {
                                        	   convertView = mInflater.inflate(R.layout.stock_operation_result_highlited, null);
                                           } else {
                                           	   convertView = mInflater.inflate(R.layout.stock_operation_result, null);
                                           }
                                   } else {
                                           if ( isProcessed(stock) == true ) {
                                        	   if ( convertView.getId() != R.id.stock_operation_result_highlited ) {
                                                   convertView = mInflater.inflate(R.layout.stock_operation_result_highlited, null);
                                           	   }
                                           } else {
                                              if ( convertView.getId() != R.id.stock_operation_result ) {
                                              	convertView = mInflater.inflate(R.layout.stock_operation_result, null);
                                              }
                                           }
                                   }
	                         
                                   ((TextView)convertView.findViewById(R.id.info_desc)).setGravity(Gravity.LEFT);
                                    
                                   ((LinearLayout)convertView.findViewById(R.id.stock_operation_result_divider)).setVisibility(View.VISIBLE);
                                   ((LinearLayout)convertView.findViewById(R.id.stock_operation_result_trans)).setVisibility(View.VISIBLE);
                                   ((LinearLayout)convertView.findViewById(R.id.stock_operation_result_trans)).setOnClickListener(transValuesListener);
                                   ((LinearLayout)convertView.findViewById(R.id.stock_operation_result_trans)).setTag(stock);
                                    
                                   ((TextView)convertView.findViewById(R.id.info_desc)).setText(stock.getDesc());
                                   // The quantity text follows the unit rule: %.3f shows 2.5 as
                                   // 2.500, and %.0f rounds half up, so 2.5 shows as 3.
                                   if (stock.getUnits().equals("1") || stock.getUnits().equals("2") || (stock.getUnits().equals("4") && stock.getType().equals("0"))) {
                                		((TextView)convertView.findViewById(R.id.trans_qty)).setText(String.format("%.3f", stock.getTransQty()));
                           		   } else {
                           			((TextView)convertView.findViewById(R.id.trans_qty)).setText(String.format("%.0f", stock.getTransQty()));
                           		   }
                           } else if ( stock.getObjectType() == 0 ) {
	                         if (convertView == null) {
                                	   convertView = mInflater.inflate(R.layout.stock_operation_category_result, null);
                                   } else {
                                          if ( convertView.getId() != R.id.stock_operation_category_result ) {
                                             convertView = mInflater.inflate(R.layout.stock_operation_category_result, null);
                                          }
                                   }
                                    
                                   ((TextView)convertView.findViewById(R.id.info_desc)).setText(stock.getDesc());
                                    
                                   if (stock.isCollapsed()==true) {
              		              	  ((ImageView)convertView.findViewById(R.id.stateImage)).setImageResource(R.drawable.expander_ic_maximized);
                                   } else {
                                	   ((ImageView)convertView.findViewById(R.id.stateImage)).setImageResource(R.drawable.expander_ic_minimized); 
                                   }
                           }
                   }
           	}
           }
           catch (Exception e) {
                   // Any failure while binding a row falls back to the placeholder layout, so the
                   // exception does not leave getView.
                   if (convertView == null) {
                           convertView = mInflater.inflate(R.layout.stock_operation_result, null);
                   } else {
                           if ( convertView.getId() != R.id.stock_operation_result ) {
                                   convertView = mInflater.inflate(R.layout.stock_operation_result, null);
                           }
                   }

                   ((TextView)convertView.findViewById(R.id.info_desc)).setGravity(Gravity.CENTER_HORIZONTAL);
                   ((TextView)convertView.findViewById(R.id.info_desc)).setText(getString(R.string.lb_empty_data));
                   ((LinearLayout)convertView.findViewById(R.id.stock_operation_result_divider)).setVisibility(View.GONE);
                   ((LinearLayout)convertView.findViewById(R.id.stock_operation_result_trans)).setVisibility(View.GONE);
           }
           return convertView;
       }
   }
   
   /**
    * Passes every barcode of the document, the item's id and description, and docworkstate; the
    * chosen barcodes and the quantity come back under MSG_BAR_CODE.
    */
   private void StartScanBarcode(StockObject stock) {
   	try {
	    	Intent stockBarCodesActivity = new Intent(this, StockBarCodesActivity.class);
	    	stockBarCodesActivity.putParcelableArrayListExtra("com.quanolin.android.mobilesop.operations.StockBarCodeInfo",stockbarcodes);
	    	stockBarCodesActivity.putExtra("docworkstate", docworkstate); 
	    	stockBarCodesActivity.putExtra("stockid", stock.getId());
	    	stockBarCodesActivity.putExtra("stockdesc", stock.getDesc());
	    	startActivityForResult(stockBarCodesActivity, MSG_BAR_CODE);
   	}
   	catch (Exception e) {
			DisplayErrorHandler.displayError(this, e.toString());
		} 
   } 
}
