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
 * Implements View.OnClickListener so that every button wired in onCreate is dispatched through the
 * single onClick below by view id.
 */
public class OrderOperationActivity extends Activity implements View.OnClickListener {

	/**
	 * Ids passed to showDialog for the two progress dialogs; onCreateDialog builds them and the
	 * tasks remove them with removeDialog so each showing builds a fresh dialog.
	 */
	private static final int DIALOG_DATALOADING_KEY = 0;
	private static final int DIALOG_DATASAVING_KEY = 1;
	
	/**
	 * Id of the one shared number-entry dialog; which value it edits is chosen by
	 * dlgEnterNumber.setOperation before showDialog: 3 received money, 4 quantity, 5 price.
	 */
	static final int DIALOG_ENTER_NUMBER_ID = 10;

	/**
	 * Request code for StockBarCodesActivity; it must differ from request codes 1 and 2 and from
	 * IntentIntegrator.REQUEST_CODE, because onActivityResult tells results apart only by this
	 * number.
	 */
	private static final int MSG_BAR_CODE = 6;
	
	private TextView centerTitleText = null;
	private TextView leftTitleText = null;
	private TextView rightTitleText = null;

	private ListView orderStockListView = null;
	/**
	 * One listener serves the quantity area of every item row; the row's StockObject travels in
	 * that view's tag, set in getView.
	 */
	private final TransValuesOnClickListener transValuesListener = new TransValuesOnClickListener(this);

	private DBMain mDataBase = null;

	private final EnterNumberOkOnClickListener enterNumberOkListener = new EnterNumberOkOnClickListener(this);
	private final EnterNumberCancelOnClickListener enterNumberCancelListener = new EnterNumberCancelOnClickListener(this);	
	/**
	 * Built in the field initializer, so its OK and Cancel listeners must exist first. Its tag and
	 * operation are shared state between the code that opens it, onPrepareDialog and
	 * EnterNumberOkOnClickListener.
	 */
	private final enterNumber dlgEnterNumber = new enterNumber(this, enterNumberOkListener, enterNumberCancelListener);
	
	/**
	 * True from the load task's onPreExecute to its onPostExecute; blocks a second load, makes the
	 * adapter show the placeholder row, and keeps closeDBIfIdle from closing the database.
	 */
	private boolean sStartInitOrderStockDataFlag = false;
	/**
	 * Asks onPreExecute to show the loading progress dialog and onPostExecute to remove it;
	 * cleared again by the finish stage.
	 */
	private boolean sVisibleInitOrderStockDataFlag = false;

	/**
	 * Same role as the load flags, for the save task; while it is true a second Proceed
	 * confirmation starts no new task.
	 */
	private boolean sStartSaveOrderStockDataFlag = false;
	private boolean sVisibleSaveOrderStockDataFlag = false;
	/**
	 * Set only in onDestroy; the tasks check it in onPostExecute so no UI is touched after
	 * destruction, and log checks it before building an alert.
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
	/**
	 * A value of 1 locks the document: loaded lines are marked unchangeable, and Back or Cancel
	 * leave without asking. processStock accepts edits only while this is 0.
	 */
	private int docworkstate = 0;
	/**
	 * When true no existing lines, files or bar codes are loaded, and the save generates a new
	 * UUID instead of replacing rows under docid.
	 */
	private boolean newoperation = true;

	/**
	 * Every category followed by its own items, in the load order; categories left without
	 * children are removed after loading.
	 */
	private List<StockObject> fullstock = new ArrayList<StockObject>();
	/**
	 * The visible subset of fullstock in the same order, holding the same objects; the list
	 * adapter reads only this list.
	 */
	private List<StockObject> displayedstock = new ArrayList<StockObject>();
	/**
	 * Items with a positive quantity in any form; these are the lines the save writes and the
	 * lines setSummaryInfo totals.
	 */
	private List<StockObject> proceededstock = new ArrayList<StockObject>();

	private ArrayList<ExtFileInfo> extfiles = new ArrayList<ExtFileInfo>();
	private ArrayList<StockBarCodeInfo> stockbarcodes = new ArrayList<StockBarCodeInfo>();
	
	/**
	 * Lowercased search text compared against lowercased item descriptions; empty means every item
	 * matches.
	 */
	private String mCurTextFilter = "";

	private ArrayList<SpinnerDB> orderForms = null;
	/**
	 * Selects which of the three sets of values is shown and edited; any value other than 2 or 3
	 * uses the first set, including the initial 1.
	 */
	private int current_form = 1;

	/**
	 * Form 1 money values; forms 2 and 3 follow. Totals and VAT are recomputed by setSummaryInfo
	 * for the form shown, received amounts come from the money receipt dialog, and the discount
	 * fields are saved as 0 because nothing here assigns them.
	 */
	private double order_total = 0;
	private double order_vat = 0;
	private double order_discount = 0;
	private double order_received = 0;

	private double order_total_2 = 0;
	private double order_vat_2 = 0;
	private double order_discount_2 = 0;
	private double order_received_2 = 0;

	private double order_total_3 = 0;
	private double order_vat_3 = 0;
	private double order_discount_3 = 0;
	private double order_received_3 = 0;

	
	/********************************************************************/
	/*** Activity overrides                                           ***/
	/********************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		//+++Set Activity parameters
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        
    	//+++Set Activity Layout
        setContentView(R.layout.order_operation);
    	// The custom title layout can be installed only because FEATURE_CUSTOM_TITLE was requested
    	// before setContentView; requesting a window feature after the content is set throws.
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.order_operation_title);

		//+++Title views
		centerTitleText = (TextView) findViewById(R.id.title_center);
		leftTitleText = (TextView) findViewById(R.id.title_left);
        rightTitleText = (TextView) findViewById(R.id.title_right);
        
        //+++Set UI listeners
		//Proceed button
        findViewById(R.id.btProceed).setOnClickListener(this);
        // Proceed stays disabled until processStock records an edit or the load finish stage finds
        // existing lines.
        findViewById(R.id.btProceed).setEnabled(false);
        //Cancel button
        findViewById(R.id.btCancel).setOnClickListener(this);
        //ExtPhoto button
        findViewById(R.id.btExtPhoto).setOnClickListener(this);
        //MoneyReceipt button
        findViewById(R.id.btMoneyReceipt).setOnClickListener(this);
        //MinMax button
        findViewById(R.id.btMinMax).setOnClickListener(this);

        //BarCode button
        findViewById(R.id.btBarCode).setOnClickListener(this);
        
        //Seach box listener
        ((EditText)findViewById(R.id.search_box)).addTextChangedListener(new searchTextWatcher());
        // The clear button resets the filter; the search box's TextWatcher also fires on the
        // setText in onClick.
        findViewById(R.id.btSearchClear).setOnClickListener(this);

        //Stock List
        orderStockListView = (ListView) findViewById(R.id.stock_list);
        // A tap on a category row toggles its collapse and a tap on an item row opens the price
        // dialog; the quantity area inside an item row has its own listener set in getView.
        orderStockListView.setOnItemClickListener( new StockListOnItemClickListener(this) );

		//+++Initialization
        mDataBase = new DBMain(this);
        // The database stays open for the activity's lifetime and is closed in onDestroy, or when
        // a task still running at that point finishes.
        mDataBase.openDB();
		
		//+++Get input parameters
		Intent i = getIntent();
		
		// getStringExtra gives null for a missing key, and routeid and docid are later used with
		// length() and trim(), so callers must supply both, even as empty strings.
		routeid = i.getStringExtra("routeid");
		posid = i.getStringExtra("posid");
		postitle = i.getStringExtra("postitle");
		// opertype defaults to 1 and is only copied into the saved header.
		opertype = i.getIntExtra("opertype", 1);
		opercode = i.getIntExtra("opercode", 0);
		operid = i.getStringExtra("operid");
		opername = i.getStringExtra("opername");
		docid = i.getStringExtra("docid");
		docworkstate = i.getIntExtra("docworkstate", 0);
		docnote = i.getStringExtra("docnote");

		newoperation = i.getBooleanExtra("newoperation", true);

		//*** Set application title
        centerTitleText.setText(opername);
        leftTitleText.setText("");
        rightTitleText.setText("");

        ((TextView) findViewById(R.id.customer_title)).setText(postitle);

        //+++Load spinner
        orderForms = new ArrayList<SpinnerDB>();
    	//Get Forms list
    	Cursor trcur = mDataBase.querySQL("SELECT code, name FROM orders_form");
		// Spinner positions map one to one onto orderForms indexes, in the order the query returns
		// the rows.
		if (trcur.moveToFirst()) {
			do {
				// The first column is the form code, parsed as an integer by the spinner listener,
				// so every code in orders_form must be numeric.
				orderForms.add(new SpinnerDB(trcur.getString(0), trcur.getString(1)));
			}
			while (trcur.moveToNext());
		}
		// Closed right away, since the rows were already copied into SpinnerDB objects.
		trcur.close();
	    //Init Forms spinner
	    ArrayAdapter<SpinnerDB> adapterForms = new ArrayAdapter<SpinnerDB>(this, R.layout.spinner_forms_item, orderForms);
	    // The spinner shows orderForms through SpinnerDB's own text; selection changes reach
	    // FormsSpinnerOnItemSelectedListener.
	    adapterForms.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    ((Spinner)findViewById(R.id.spForms)).setAdapter(adapterForms);
	    ((Spinner)findViewById(R.id.spForms)).setOnItemSelectedListener(new FormsSpinnerOnItemSelectedListener(this));
        
        // Starts the background load after the database is open and the spinner is set; the list
        // receives its adapter only when the load finishes.
        initOrderStockData_StartStage();

        //+++Check for fake GPS provider
        if (SetupPreferencesActivity.getBlockFakeGPS(this) > 0) DeviceLocationManager.checkFakeGPS(this, true);
    }
	
    @Override
    protected void onStart() {
    	super.onStart();
    }
    
    @Override
    public void onResume() {
    	// The locale is checked on every resume, so a language change made while another activity
    	// was on top applies here too.
    	super.onResume();
    	
		//Check for proper language setting
		AppLocale.checkLocale(this);
    }
    
	@Override
	protected void onDestroy()
	{
		// Set before closeDBIfIdle because that method closes the database only once this flag is
		// true.
		mDestroyed = true;
		closeDBIfIdle();
		
		super.onDestroy();
	}

	private void closeDBIfIdle() {
		// Closes the database only after destruction and only when neither task runs; a task still
		// running calls this again from its onPostExecute, so the last one to end closes it.
		if (mDestroyed && !sStartInitOrderStockDataFlag && !sStartSaveOrderStockDataFlag) mDataBase.closeDB();
	}
	
	/********************************************************************/
	/*** Interface overrides                                          ***/
	/********************************************************************/
	@Override
	public void onClick(View v) {

		int i = v.getId();
		if (i == R.id.btProceed) {
			// Proceed does nothing while there are no lines, even though a quantity set back to 0
			// leaves the button enabled.
			if (proceededstock.size() > 0) ConfirmDialog();
		} else if (i == R.id.btCancel) {
			// Leaves at once for a loaded document with workstate 1 or when nothing has been
			// recorded (no lines, no files); otherwise asks first. onKeyDown applies the same rule
			// to Back.
			if ( (!newoperation && docworkstate == 1) || ( proceededstock.size() <= 0 && extfiles.size() <= 0) ) {
				cancelOrderStockData();
			}
			else {
				showCancelDialog();
			}
		} else if (i == R.id.btExtPhoto) {
			StartExtPhotoFiles();
		} else if (i == R.id.btMoneyReceipt) {
			showMoneyReceipt();
		} else if (i == R.id.btMinMax) {
			MinMaxGroups();
		} else if (i == R.id.btSearchClear) {
			// Clears the field before the box; the TextWatcher triggered by setText sets it again
			// from the now empty text.
			mCurTextFilter = "";
			((EditText)findViewById(R.id.search_box)).setText("");
			setItemVisibility();
			updateDisplayedValues();
		} else if (i == R.id.btBarCode) {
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
		// super is called first for its own handling; unknown items return false so the framework
		// may treat them as unhandled.
		boolean result = true;
		super.onOptionsItemSelected(item);

		int itemId = item.getItemId();
		if (itemId == R.id.menu_ext_photo) {
			StartExtPhotoFiles();
		}
		else if (itemId == R.id.menu_money_receipt) {
			showMoneyReceipt();
		}
		else {
			result = false;
		}
		
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A result under request 1 carries a whole StockObject, which replaces the entry with the
		// same id through processStock.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			processStock((StockObject) data.getParcelableExtra("com.quanolin.android.mobilesop.stock.StockObject"));
		}

		// The photo activity returns the full file list, so the local list is replaced, not
		// merged.
		if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			try {
				//+++Return list of processed files with state info
				ArrayList<ExtFileInfo> tmpextfiles = data.getParcelableArrayListExtra("com.quanolin.android.mobilesop.operations.ExtFileInfo");
				
				extfiles.clear();
				for (int i=0; i < tmpextfiles.size(); i++) {
					extfiles.add(tmpextfiles.get(i));
				}

			} catch (Exception ex) {
				DisplayErrorHandler.displayError(this, ex.toString());
			}
		}
		
		if (requestCode == MSG_BAR_CODE) {
		    if (resultCode == Activity.RESULT_OK) {
				try {
					
					//+++Return list of processed bar codes
					stockbarcodes = data.getParcelableArrayListExtra("com.quanolin.android.mobilesop.operations.StockBarCodeInfo");
					String tmpStockId =  data.getStringExtra("stockid");
					// The counted quantity comes back as an int, defaulting to 0 when the extra is
					// absent.
					int tmpStockQty =  data.getIntExtra("stockqty", 0);
					
					//+++Find corresponding stock element
					StockObject tmpStock = getStockById(tmpStockId);
					
					// An id that is not in fullstock is ignored; the returned bar-code list is
					// still kept.
					if (tmpStock != null) {
						//+++Set processed quantity (base on stock type)
						double trans_qty = tmpStockQty;
						// Units "1" and "2", and unit "4" with type "0", keep three decimals; all
						// other items are rounded to whole numbers. The same rule decides display
						// format and dialog mode elsewhere.
						if (tmpStock.getUnits().equals("1") || tmpStock.getUnits().equals("2") || (tmpStock.getUnits().equals("4") && tmpStock.getType().equals("0"))) {
							trans_qty = NumberRound.doubleRound(trans_qty, 3);
						}
						else {
							trans_qty = NumberRound.doubleRound(trans_qty, 0);
						}
						tmpStock.setTransQty_byForm(trans_qty, current_form);
			
						//+++Calculate total info with correct rounding
						tmpStock.setTransTotal_byForm(NumberRound.doubleMultiplicationRound(new double[] {tmpStock.getTransQty_byForm(current_form), tmpStock.getTransPrice_byForm(current_form)}, 2), current_form);
						// VAT is the part contained in the total: total × rate / (rate + 100),
						// each step rounded to 2 places. With rate 20: 120.00 × 20 = 2400.00, 20 +
						// 100 = 120.00, 2400.00 / 120.00 = 20.00.
						tmpStock.setTransVat_byForm(NumberRound.doubleDivisionRound(new double[] {NumberRound.doubleMultiplicationRound(new double[] {tmpStock.getTransTotal_byForm(current_form), tmpStock.getVatValue()},2), NumberRound.doubleAdditionRound(new double[] {tmpStock.getVatValue(), 100.0}, 2)}, 2), current_form);
						
						processStock(tmpStock);						
					}
					
					
		        } catch (Exception ex) {
		        	DisplayErrorHandler.displayError(this, ex.toString());
		        }
		    }
		}
		
		//BAR CODE SCANNER RESULT
		else if (requestCode == IntentIntegrator.REQUEST_CODE) {
			// ZXing parses the result; null means the result was not from its scan request.
			IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
			if (scanningResult != null) {
				//we have a result
				String scanContent = scanningResult.getContents();
				if (scanContent != null) {
					// setText triggers the TextWatcher, which lowercases the text into
					// mCurTextFilter and refilters the list.
					mCurTextFilter = scanContent;
					((EditText)findViewById(R.id.search_box)).setText(mCurTextFilter);
				}
				else {
					// A result with no content is reported as the camera being unavailable.
					Toast toast = Toast.makeText(this, R.string.msg_camera_unavailable, Toast.LENGTH_SHORT); 
					toast.show();
				}
			}
		}
		
	}

	/**
	 * Only the first Back event is handled here and consumed; held-key repeats and other keys go
	 * to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		//Handling keycode
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if ( (!newoperation && docworkstate == 1) || ( proceededstock.size() <= 0 && extfiles.size() <= 0) ) {
				cancelOrderStockData();
			}
			else {
				showCancelDialog();
			}
        }
		//Handling other operations
        else result = super.onKeyDown(keyCode, event);
        
        return result;
    }
	
	/********************************************************************/
	/*** Button listeners                                             ***/
	/********************************************************************/
    private final class CancelOnClickListener implements DialogInterface.OnClickListener {
		/**
		 * Empty handler: the AlertDialog dismisses itself, so "No" just returns to the order.
		 */
		public CancelOnClickListener() { }

		public void onClick(DialogInterface dialog, int whichButton) { }
	}

    private final class SaveOnClickListener implements DialogInterface.OnClickListener {
		public SaveOnClickListener() { }

		/**
		 * The positive button of the cancel question discards the order and closes the activity.
		 */
		public void onClick(DialogInterface dialog, int whichButton) {
			cancelOrderStockData();
		}
	}

    private final class ConfirmCancelOnClickListener implements DialogInterface.OnClickListener {
		@SuppressWarnings("unused")
		private Context context;
		
		public ConfirmCancelOnClickListener(Context context) {
			this.context = context;
		}

		public void onClick(DialogInterface dialog, int whichButton) { }
	}

    private final class ConfirmOkOnClickListener implements DialogInterface.OnClickListener {

    	@SuppressWarnings("unused")
		private Context context;
		
		public ConfirmOkOnClickListener(Context context) {
			this.context = context;
		}

		/**
		 * The note is read from the confirm dialog's own view before saving, so edits typed there
		 * are written with the header.
		 */
		public void onClick(DialogInterface dialog, int whichButton) {
			//+++Get document note and save data
			docnote = ((EditText)((Dialog)dialog).findViewById(R.id.doc_note)).getText().toString();
			saveOrderStockData_StartStage();
		}
	}

    private final class EnterNumberOkOnClickListener implements DialogInterface.OnClickListener {

    	@SuppressWarnings("unused")
		private Context context;
		
		public EnterNumberOkOnClickListener(Context context) {
			this.context = context;
		}

		/**
		 * Runs for every OK press of the shared dialog; the operation set before showDialog
		 * decides which value the number changes.
		 */
		public void onClick(DialogInterface dialog, int whichButton) {

			//Operation 4 - quantity change
			if (dlgEnterNumber.getOperation() == 4) {
				StockObject tmpStock = (StockObject) dlgEnterNumber.getTag();
				if (tmpStock != null) {
					
					// Same unit rounding as for counted bar codes, for example 2.4567 becomes
					// 2.457 for a three-decimal item and 2.6 becomes 3 for others.
					double trans_qty = dlgEnterNumber.getNumber();
					if (tmpStock.getUnits().equals("1") || tmpStock.getUnits().equals("2") || (tmpStock.getUnits().equals("4") && tmpStock.getType().equals("0"))) {
						trans_qty = NumberRound.doubleRound(trans_qty, 3);
					}
					else {
						trans_qty = NumberRound.doubleRound(trans_qty, 0);
					}
					tmpStock.setTransQty_byForm(trans_qty, current_form);
					
					//+++Calculate total info with correct rounding
					tmpStock.setTransTotal_byForm(NumberRound.doubleMultiplicationRound(new double[] {tmpStock.getTransQty_byForm(current_form), tmpStock.getTransPrice_byForm(current_form)}, 2), current_form);
					tmpStock.setTransVat_byForm(NumberRound.doubleDivisionRound(new double[] {NumberRound.doubleMultiplicationRound(new double[] {tmpStock.getTransTotal_byForm(current_form), tmpStock.getVatValue()},2), NumberRound.doubleAdditionRound(new double[] {tmpStock.getVatValue(), 100.0}, 2)}, 2), current_form);
					
					// processStock adds or removes the line depending on whether any form still
					// has a positive quantity.
					processStock(tmpStock);
				}
			}
			
			//Operation 5 - price change
			else if (dlgEnterNumber.getOperation() == 5) {
				
				StockObject tmpStock = (StockObject) dlgEnterNumber.getTag();
				if (tmpStock != null) {
					
					// A price change never goes through processStock, so it does not add the item
					// to the order or enable Proceed.
					tmpStock.setTransPrice_byForm(NumberRound.doubleRound(dlgEnterNumber.getNumber(), 2), current_form);
					
					// With no quantity in this form the stored total and VAT stay as they were;
					// they are recomputed on the next quantity entry.
					if (tmpStock.getTransQty_byForm(current_form) > 0) {
						//+++Calculate total info with correct rounding
						tmpStock.setTransTotal_byForm(NumberRound.doubleMultiplicationRound(new double[] {tmpStock.getTransQty_byForm(current_form), tmpStock.getTransPrice_byForm(current_form)}, 2), current_form);
						tmpStock.setTransVat_byForm(NumberRound.doubleDivisionRound(new double[] {NumberRound.doubleMultiplicationRound(new double[] {tmpStock.getTransTotal_byForm(current_form), tmpStock.getVatValue()},2), NumberRound.doubleAdditionRound(new double[] {tmpStock.getVatValue(), 100.0}, 2)}, 2), current_form);
					}				
					
					//+++Refresh list and display info
					((BaseAdapter) orderStockListView.getAdapter()).notifyDataSetChanged();
					setSummaryInfo();
				}
			}

			//Operation 3 - money receipt
			else if (dlgEnterNumber.getOperation() == 3) {
				// Stores the received amount in the set of the form being shown, rounded to 2
				// places.
				if (current_form == 3) {
					order_received_3 = NumberRound.doubleRound(dlgEnterNumber.getNumber(), 2);
				}
				else if (current_form == 2) {
					order_received_2 = NumberRound.doubleRound(dlgEnterNumber.getNumber(), 2);
				}
				else {
					order_received = NumberRound.doubleRound(dlgEnterNumber.getNumber(), 2);
				}
				setSummaryInfo();
			}
			
		}
	}

    private final class EnterNumberCancelOnClickListener implements DialogInterface.OnClickListener {

		@SuppressWarnings("unused")
		private Context context;
		
		public EnterNumberCancelOnClickListener(Context context) {
			this.context = context;
		}

		public void onClick(DialogInterface dialog, int whichButton) { }
	}
    
    private class TransValuesOnClickListener implements View.OnClickListener {
		
    	private Context parentContext = null;
		
		TransValuesOnClickListener(Context context) {
			
			parentContext = context;
		}
    	
		public void onClick(View v) {
			int i = v.getId();
			// Tapping the quantity area of a row opens barcode counting when the preference is on,
			// and otherwise the quantity dialog (operation 4), for the stock object stored in the
			// view tag.
			if (i == R.id.order_operation_result_trans) {
				// A positive preference routes quantity entry through bar-code counting, whose
				// result comes back under MSG_BAR_CODE.
				if (SetupPreferencesActivity.getOrderQtyByBarCode(parentContext) > 0) {
					StartScanBarcode((StockObject) v.getTag());
				} else {
					dlgEnterNumber.setTag((StockObject) v.getTag());
					dlgEnterNumber.setOperation(4);
					showDialog(DIALOG_ENTER_NUMBER_ID);
				}
			}
		}
	}

	private class FormsSpinnerOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		FormsSpinnerOnItemSelectedListener(Context context) {
		}

		/**
		 * Spinners also report the initial selection after layout, which lands here with position
		 * 0.
		 */
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			//+++Handle automatically skipping duplicated values
			if (orderForms != null && position < orderForms.size() && Integer.parseInt(orderForms.get(position).id) != current_form) {
				
				// The selected form's code becomes current_form, so rows, dialogs and the summary
				// switch to that form's values.
				current_form = Integer.parseInt(orderForms.get(position).id);

				//+++Update visibility data and refresh display list
				setItemVisibility();
				updateDisplayedValues();
				
				//+++Set summary information
				setSummaryInfo();
			}
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}
    
	private class StockListOnItemClickListener implements AdapterView.OnItemClickListener {

		StockListOnItemClickListener(Context context) {
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The placeholder row shown for an empty list lies outside displayedstock and is
			// ignored.
			if (position < displayedstock.size()) {
				//Object type 0 - category
				if (displayedstock.get(position).getObjectType() == 0) {
					processGroupClick(parent, v, position, id);
				}
				else {
					StockObject tmpstock = displayedstock.get(position);
					dlgEnterNumber.setTag(tmpstock);					
					dlgEnterNumber.setOperation(5);
					showDialog(DIALOG_ENTER_NUMBER_ID);
				}
			}
		}
		
		/**
		 * The click toggles the collapse flag on the fullstock entry with the category's id, then
		 * rebuilds visibility so the category's items appear or disappear.
		 */
		private void processGroupClick(AdapterView<?> parent, View v, int position, long id) {
			String categoryId = displayedstock.get(position).getId();
			boolean collapsed = displayedstock.get(position).isCollapsed();
			
			for (int i=0; i < fullstock.size(); i++) {
				if (fullstock.get(i).getId().equals(categoryId)) {
					fullstock.get(i).setCollapsed(!collapsed);
					break;
				}
			}
			
			//*** Update visibility for all items
			setItemVisibility();
			updateDisplayedValues();
		}
	}

    private class searchTextWatcher implements TextWatcher {

    	public searchTextWatcher() {
		}
    	
		@Override
		public void afterTextChanged(Editable editable) { }
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Runs on each keystroke and on programmatic setText, refiltering the full list every
			// time.
			mCurTextFilter = s.toString().toLowerCase();
			setItemVisibility();
			updateDisplayedValues();			
		}
	}

	/********************************************************************/
	/*** Dialog methods                                               ***/
	/********************************************************************/
    private void showCancelDialog() {

    	// Not cancelable, so the user must answer Yes (discard and leave) or No (stay).
    	AlertDialog.Builder  builder = new AlertDialog.Builder(this);

	    builder.setTitle(R.string.lb_cancel_data_title);
	    builder.setMessage(R.string.lb_cancel_data_message);
	    builder.setCancelable(false);
	    builder.setPositiveButton(getString(R.string.lb_yes), new SaveOnClickListener());
	    builder.setNegativeButton(getString(R.string.lb_no), new CancelOnClickListener());

	    AlertDialog dialog = builder.create();
	    dialog.show();
    }

    private void cancelOrderStockData() {
		// No data is returned with the cancel result.
		setResult(Activity.RESULT_CANCELED, null);
		finish();
	}

	private void ConfirmDialog() {

		//+++Check for fake GPS provider
        if (SetupPreferencesActivity.getBlockFakeGPS(this) > 0) DeviceLocationManager.checkFakeGPS(this, false);
		
		//+++Setup custom confirm dialog view
		LayoutInflater factory = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent because the dialog builder supplies its own container.
		View layout = factory.inflate(R.layout.operation_confirm, null);

		//+++Init controls
		((EditText) layout.findViewById(R.id.doc_note)).setText(docnote);

		//+++Create and display confirm dialog
		AlertDialog.Builder  builder = new AlertDialog.Builder(this);
		builder.setView(layout);
	    builder.setCancelable(true);
		builder.setPositiveButton(getString(R.string.lb_save), new ConfirmOkOnClickListener(this));
	    builder.setNegativeButton(getString(R.string.lb_cust_cancel), new ConfirmCancelOnClickListener(this));
	    AlertDialog dialog = builder.create();
		// Cancel only closes the dialog; Save starts the save task.
		if(dialog != null) dialog.show();
	}

    /**
     * Passes the current file list and workstate; the result returns under request code 2 and
     * replaces extfiles.
     */
    private void StartExtPhotoFiles() {
		try {
			
			//+++Create intent
			Intent extPhotoActivity = new Intent(this, ExtPhotoFilesActivity.class);
			
			//+++Pass processed files list to intent.
			extPhotoActivity.putParcelableArrayListExtra("com.quanolin.android.mobilesop.operations.ExtFileInfo", extfiles);
			extPhotoActivity.putExtra("docworkstate", docworkstate);

			//+++Start dialog activity
			startActivityForResult(extPhotoActivity , 2);	
			
		} catch (Exception ex) {
			DisplayErrorHandler.displayError(this, ex.toString());
		}
	}
    
    @Override
	protected Dialog onCreateDialog(int id) {
	  // Called once per id until removeDialog is used; both progress dialogs are indeterminate and
	  // cannot be cancelled, so the user waits for the task.
	  Dialog dialog;
	  ProgressDialog progDialog = null;
	  switch(id) {
	    case DIALOG_DATALOADING_KEY:
	    	progDialog = new ProgressDialog(this);
	    	dialog = progDialog;
	    	progDialog.setMessage(getString(R.string.msg_dataLoading));
	    	progDialog.setIndeterminate(true);
	    	progDialog.setCancelable(false);
	      break;
	    case DIALOG_DATASAVING_KEY:
	    	progDialog = new ProgressDialog(this);
	    	dialog = progDialog;
	    	progDialog.setMessage(getString(R.string.msg_dataSaving));
	    	progDialog.setIndeterminate(true);
	    	progDialog.setCancelable(false);
	      break;
	    case DIALOG_ENTER_NUMBER_ID:
            // The number dialog is built once by its helper; onPrepareDialog refreshes it before
            // each showing.
            dialog = dlgEnterNumber.onCreateDialog();
        break;
	    default:
	      dialog = null;
	      break;
	  }
	  return dialog;
	}

    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {

    	// Runs on every showDialog, so the dialog shows the values of the current tag, operation
    	// and form.
    	switch(id) 
	    {
		    case DIALOG_ENTER_NUMBER_ID:
				// Three-decimal items open the dialog with mode 1 and whole-unit items with mode
				// 0, by the same unit rule as the rounding on OK.
				if (dlgEnterNumber.getOperation() == 4) {
					StockObject tmpStock = ((StockObject) dlgEnterNumber.getTag());
					if (tmpStock != null) {
						
						if (tmpStock.getUnits().equals("1") || tmpStock.getUnits().equals("2") || (tmpStock.getUnits().equals("4") && tmpStock.getType().equals("0")))
							dlgEnterNumber.initValues(getString(R.string.lb_stock_qty) + " " + tmpStock.getDesc(), tmpStock.getTransQty_byForm(current_form), 1);
						else
							dlgEnterNumber.initValues(getString(R.string.lb_stock_qty) + " " + tmpStock.getDesc(), tmpStock.getTransQty_byForm(current_form), 0);
					}
				}
				
				else if (dlgEnterNumber.getOperation() == 5) {
					StockObject tmpStock = ((StockObject) dlgEnterNumber.getTag());
					if (tmpStock != null) {
						
						// Prices always open with mode 1, matching their rounding to 2 places on
						// OK.
						dlgEnterNumber.initValues(getString(R.string.lb_stock_price) + " " + tmpStock.getDesc(), tmpStock.getTransPrice_byForm(current_form), 1);
					}
				}

				else if (dlgEnterNumber.getOperation() == 3) {
					//Received amount of the current form
					dlgEnterNumber.initValues(getString(R.string.lb_order_received), (current_form == 3 ? order_received_3 : (current_form == 2 ? order_received_2 : order_received)), 1);
				}
				
		      break;
		    }
		}

    /********************************************************************/
	/*** Load initial list of goods                                   ***/
	/********************************************************************/
	private void initOrderStockData_StartStage() {
		
		// Lists are emptied before the task starts so the background stage always builds them from
		// scratch.
		fullstock.clear();
		proceededstock.clear();
		extfiles.clear();
		stockbarcodes.clear();
		
		sVisibleInitOrderStockDataFlag = true;
        // A load already running is not started again; the visibility flag above still lets the
        // running one manage the progress dialog.
        if (!sStartInitOrderStockDataFlag) {

        	new InitOrderStockData().execute();
        }
	}
    
	private void initOrderStockData_AsyncStage() {
		
		//+++Load totals, VAT and received amounts of the existing document
		if (!"".equals(this.docid.trim())) {
			// An existing document's totals, VAT and received amounts are loaded for all three
			// forms. setSummaryInfo recomputes the totals of the form that is shown from its lines.
			Cursor docCursor = mDataBase.querySQL("SELECT * FROM operations_doc_head WHERE docid = " + sqlLiteral(this.docid));
			if (docCursor.moveToFirst()) {
				order_total = docCursor.getDouble(docCursor.getColumnIndex("total"));
				order_vat = docCursor.getDouble(docCursor.getColumnIndex("vat"));
				order_total_2 = docCursor.getDouble(docCursor.getColumnIndex("total2"));
				order_vat_2 = docCursor.getDouble(docCursor.getColumnIndex("vat2"));
				order_total_3 = docCursor.getDouble(docCursor.getColumnIndex("total3"));
				order_vat_3 = docCursor.getDouble(docCursor.getColumnIndex("vat3"));
				order_received = docCursor.getDouble(docCursor.getColumnIndex("received"));
				order_received_2 = docCursor.getDouble(docCursor.getColumnIndex("received2"));
				order_received_3 = docCursor.getDouble(docCursor.getColumnIndex("received3"));
			}
			docCursor.close();
		}
		
		//***Get treeview elements
		Cursor cat_cur = mDataBase.querySQL("SELECT categoryid, name, code FROM stock_categories ORDER BY code");

		String currCategoryId;
		if(cat_cur.moveToFirst()) {

			do {
				//+++Add current category to list (object type 0 - category)
				currCategoryId = cat_cur.getString(cat_cur.getColumnIndex("categoryid"));
				// Categories are added with an empty parent and items with their category id,
				// which is what haveChild and the filter match against.
				fullstock.add(new StockObject(0, "", currCategoryId, cat_cur.getString(cat_cur.getColumnIndex("code")), cat_cur.getString(cat_cur.getColumnIndex("name")), ""));

				//+++Process all stock for this category
				String sSQL = "SELECT s.stockid, s.code, s.desc, s.categoryid, s.analcode, s.vatid, s.vatvalue, s.price, s.price2, s.price3, s.quantity, s.factqty, s.packsize, s.packdesc, s.units, s.type, s.sortline" +
				" FROM stock s" +
				" WHERE s.categoryid = " + sqlLiteral(currCategoryId) +
				" ORDER BY s.sortline";
				Cursor st_cur = mDataBase.querySQL(sSQL);
				if(st_cur.moveToFirst()) {
					do {
						//+++Get previous info of stock for this document
						Cursor stockDocVal = null;
						String currStockId = st_cur.getString(st_cur.getColumnIndex("stockid"));
						// Saved line values are looked up per item only when editing an existing
						// document.
						if (!newoperation && docid.length() > 0) {
							//Get info from operations_doc_items
							stockDocVal = mDataBase.querySQL("SELECT * FROM operations_doc_items WHERE itemid = " + sqlLiteral(currStockId) + " AND docid = " + sqlLiteral(docid));
						}
						
						//+++Init stock object (object type 1 - stock item)
						StockObject tmpStock = new StockObject(1, currCategoryId, currStockId, st_cur.getString(st_cur.getColumnIndex("code")), st_cur.getString(st_cur.getColumnIndex("desc")), st_cur.getString(st_cur.getColumnIndex("analcode")));
						tmpStock.setVatId(st_cur.getString(st_cur.getColumnIndex("vatid")));
						tmpStock.setVatValue(st_cur.getDouble(st_cur.getColumnIndex("vatvalue")));
						tmpStock.setQty(st_cur.getDouble(st_cur.getColumnIndex("quantity")));
						tmpStock.setFactQty(st_cur.getDouble(st_cur.getColumnIndex("factqty")));
						tmpStock.setPackSize(st_cur.getDouble(st_cur.getColumnIndex("packsize")));
						tmpStock.setPackDesc(st_cur.getString(st_cur.getColumnIndex("packdesc")));
						tmpStock.setUnits(st_cur.getString(st_cur.getColumnIndex("units")));
						tmpStock.setType(st_cur.getString(st_cur.getColumnIndex("type")));
						double stockPrice = st_cur.getDouble(st_cur.getColumnIndex("price"));
						// Each of the three prices comes from StockObject.getStockPrice for this
						// outlet, item and category, given the list price column and the form
						// number.
						tmpStock.setPrice(StockObject.getStockPrice(mDataBase, posid, currStockId, currCategoryId,
								stockPrice, 1));
						double stockPrice2 = st_cur.getDouble(st_cur.getColumnIndex("price2"));
						tmpStock.setPrice2(StockObject.getStockPrice(mDataBase, posid, currStockId, currCategoryId,
								stockPrice2, 2));
						double stockPrice3 = st_cur.getDouble(st_cur.getColumnIndex("price3"));
						tmpStock.setPrice3(StockObject.getStockPrice(mDataBase, posid, currStockId, currCategoryId,
								stockPrice3, 3));
						// The editable prices start from those prices rounded to 2 places; saved
						// document lines replace them below.
						tmpStock.setTransPrice(NumberRound.doubleRound(tmpStock.getPrice(), 2));
						tmpStock.setTransPrice2(NumberRound.doubleRound(tmpStock.getPrice2(), 2));
						tmpStock.setTransPrice3(NumberRound.doubleRound(tmpStock.getPrice3(), 2));
						
						//+++Set document info
						if (!newoperation && docid.length() > 0) {
							// A saved line sets all three forms' values and puts the item into
							// proceededstock, in catalogue order.
							if (stockDocVal != null && stockDocVal.getCount() > 0) {
								if (stockDocVal.moveToFirst()) {
									tmpStock.setTransQty(stockDocVal.getDouble(stockDocVal.getColumnIndex("qty")));
									tmpStock.setTransPrice(stockDocVal.getDouble(stockDocVal.getColumnIndex("price")));
									tmpStock.setTransPriceId(stockDocVal.getString(stockDocVal.getColumnIndex("priceid")));
									tmpStock.setTransTotal(stockDocVal.getDouble(stockDocVal.getColumnIndex("total")));
									tmpStock.setTransVat(stockDocVal.getDouble(stockDocVal.getColumnIndex("vat")));
									tmpStock.setTransDiscount(stockDocVal.getDouble(stockDocVal.getColumnIndex("discount")));
									
									tmpStock.setTransQty2(stockDocVal.getDouble(stockDocVal.getColumnIndex("qty2")));
									tmpStock.setTransPrice2(stockDocVal.getDouble(stockDocVal.getColumnIndex("price2")));
									tmpStock.setTransPriceId2(stockDocVal.getString(stockDocVal.getColumnIndex("priceid2")));
									tmpStock.setTransTotal2(stockDocVal.getDouble(stockDocVal.getColumnIndex("total2")));
									tmpStock.setTransVat2(stockDocVal.getDouble(stockDocVal.getColumnIndex("vat2")));
									tmpStock.setTransDiscount2(stockDocVal.getDouble(stockDocVal.getColumnIndex("discount2")));

									tmpStock.setTransQty3(stockDocVal.getDouble(stockDocVal.getColumnIndex("qty3")));
									tmpStock.setTransPrice3(stockDocVal.getDouble(stockDocVal.getColumnIndex("price3")));
									tmpStock.setTransPriceId3(stockDocVal.getString(stockDocVal.getColumnIndex("priceid3")));
									tmpStock.setTransTotal3(stockDocVal.getDouble(stockDocVal.getColumnIndex("total3")));
									tmpStock.setTransVat3(stockDocVal.getDouble(stockDocVal.getColumnIndex("vat3")));
									tmpStock.setTransDiscount3(stockDocVal.getDouble(stockDocVal.getColumnIndex("discount3")));
									
									if (docworkstate == 1) {
										tmpStock.setCanChange(false);
									}

									//*** Set current stock to processed list
									proceededstock.add(tmpStock);
								}
							}
						}
						
						//+++Close readed document info
						if (stockDocVal != null) stockDocVal.close();
						
						//+++Check for posted document status
						if (!newoperation && docworkstate == 1) {
							//+++Set current stock flag for unchangeable state
							tmpStock.setCanChange(false);
						}
						
						//+++Add stock to list for current category
						fullstock.add(tmpStock);
					}
					while(st_cur.moveToNext());
				}
				st_cur.close();
			}
			while(cat_cur.moveToNext());
		}
        cat_cur.close();
        
        //***Remove unneccessary categories, 
        //which have not any childs categories
        //or stock
        for (int i=fullstock.size()-1; i >= 0; i--) {
        	if (fullstock.get(i).getObjectType() == 0) {
        		if (haveChild(fullstock.get(i)) == false) fullstock.remove(i);
        	}
        }
        
        //***Check for visibility (work with filter and collapsed categories)
        displayedstock.clear();
		// The first display list uses the visibility flags as they stand after loading; filtering
		// and collapsing later rebuild it.
		for (int i=0; i < fullstock.size(); i++) {
			if (fullstock.get(i).isVisible()) displayedstock.add(fullstock.get(i));
		}
		
        //+++Get information about all processed files
        if (!newoperation && docid.length() > 0) {
			// Each saved file keeps its path and work state, and the list is passed to the photo
			// activity unchanged.
			Cursor docExtfilesCursor = mDataBase.querySQL("SELECT * FROM operations_doc_extfiles WHERE docid = " + sqlLiteral(this.docid) + " ");
			if (docExtfilesCursor.moveToFirst()) {
				do {
					ExtFileInfo tempExtFile = new ExtFileInfo();
					tempExtFile.setFilePath(docExtfilesCursor.getString(docExtfilesCursor.getColumnIndex("filename")));
					tempExtFile.setFileState(docExtfilesCursor.getInt(docExtfilesCursor.getColumnIndex("workstate")));
					extfiles.add(tempExtFile);
				} while (docExtfilesCursor.moveToNext());
			}
			docExtfilesCursor.close();

			// Bar codes are read with a bound parameter instead of a quoted literal; each row
			// keeps stock id, code and state.
			Cursor docBarCodesCursor = mDataBase.db.rawQuery("SELECT * FROM operations_doc_stockbrcodes WHERE docid = ?", new String[] { this.docid });
			while (docBarCodesCursor.moveToNext()) {
				StockBarCodeInfo tempStockBarCode = new StockBarCodeInfo();
				tempStockBarCode.setStockId(docBarCodesCursor.getString(docBarCodesCursor.getColumnIndex("stockid")));
				tempStockBarCode.setBarCode(docBarCodesCursor.getString(docBarCodesCursor.getColumnIndex("barcode")));
				tempStockBarCode.setState(docBarCodesCursor.getInt(docBarCodesCursor.getColumnIndex("workstate")));
				stockbarcodes.add(tempStockBarCode);
			}
			docBarCodesCursor.close();
		}
	}

	/**
	 * Runs on the UI thread after the load, so the adapter and the button can be touched here.
	 */
	private void initOrderStockData_FinishStage() {
		
		//+++Recover visibility flag after Activity state change
		sVisibleInitOrderStockDataFlag = false;

        //+++Enable proceed button if something already changed (for exist document)
		if ((newoperation || docworkstate != 1) && proceededstock.size() > 0) findViewById(R.id.btProceed).setEnabled(true);
        
        //+++Display data
        orderStockListView.setAdapter(new OrderStockAdapter(this));

		//*** Set summary information
		setSummaryInfo();
	}

	/********************************************************************/
	/*** Save temporary order to DB                                   ***/
	/********************************************************************/
	private void saveOrderStockData_StartStage() {

		//*** Show dialog and starting task for writing data		
		sVisibleSaveOrderStockDataFlag = true;
        // A save already running is not started again.
        if (!sStartSaveOrderStockDataFlag) {

        	new SaveOrderStockData().execute();
        }
	}
	
	private void saveOrderStockData_AsyncStage() {

		String queryStr = "";
		
        //+++Check for fake GPS provider
        if (SetupPreferencesActivity.getBlockFakeGPS(this) > 0) DeviceLocationManager.checkFakeGPS(this, false);
		
		//+++Fix wrong document agent id
		mDataBase.correctAgentInfo();
		
		//+++Create table if not exist
		mDataBase.execSQL("CREATE TABLE IF NOT EXISTS " + "operations_doc_head" + " (" +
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
			"paytype INTEGER," +
			"paymentdate DATE," +
			"total2 FLOAT," +
			"vat2 FLOAT," +
			"discount2 FLOAT," +
			"received2 FLOAT," +
			"paytype2 INTEGER," +
			"paymentdate2 DATE," +
			"total3 FLOAT," +
			"vat3 FLOAT," +
			"discount3 FLOAT," +
			"received3 FLOAT," +
			"paytype3 INTEGER," +
			"paymentdate3 DATE," +
			"custrefstr TEXT," +
			"notes TEXT," +
			"calcvalue FLOAT" +
		");");

		mDataBase.execSQL("CREATE TABLE IF NOT EXISTS " + "operations_doc_items" + " (" +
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
		");");
			
		mDataBase.execSQL("CREATE TABLE IF NOT EXISTS " + "operations_doc_extfiles" + " (" +
			"docid TEXT," +
			"filename TEXT," +
			"workstate SMALLINT NOT NULL" +
		");");

        //+++Delete old document if exist
        if (newoperation || (docid == null) || (docid.length() == 0)) {
            //+++Generate new document guid if nothing saved before
        	docid = UUID.randomUUID().toString();
        } else {
        	//+++Clean documents data if something processed before        	
	        mDataBase.execSQL("DELETE FROM " + "operations_doc_items" + " WHERE docid = " + sqlLiteral(docid));
	        // With the items delete just above, these remove every stored row of the document so
	        // the inserts below write it again under the same docid.
	        mDataBase.execSQL("DELETE FROM " + "operations_doc_head" + " WHERE docid = " + sqlLiteral(docid));
	        mDataBase.execSQL("DELETE FROM " + "operations_doc_extfiles" + " WHERE docid = " + sqlLiteral(docid));
	        mDataBase.db.execSQL("DELETE FROM operations_doc_stockbrcodes WHERE docid = ?", new Object[] { docid });
        }
        
        //+++Processing device_id
        String deviceid = new DeviceID(this).getDeviceID();
    	
        //*** Set Sqllite DB date/time variables
		SimpleDateFormat sdf_d = new SimpleDateFormat ("yyyy-MM-dd");
		// Date and time are formatted in the device's default time zone at save time.
		SimpleDateFormat sdf_t = new SimpleDateFormat ("HH:mm:ss");
        // One timestamp feeds both date and time, so they always agree.
        Date curDate = new Date();

        //+++Get current location
        Location loc = DeviceLocationManager.getCurrentLocation();

        //+++Save header info
        queryStr = "INSERT INTO " + "operations_doc_head" +
        " (" +
        "docid," +
        "docdate," +
        "doctime," +
        "latitude," +
        "longitude," +
        "battery_level," +
        "workstate," +
        "oper_id," +
        "oper_code," +
        "oper_type," +
        "posid," +
        "hwid," +
        "merchid," +
        "routeid," +
        "total," +
        "vat," +
        "discount," +
        "received," +
        "paytype," +
        "paymentdate," +
        "total2," +
        "vat2," +
        "discount2," +
        "received2," +
        "paytype2," +
        "paymentdate2," +
        "total3," +
        "vat3," +
        "discount3," +
        "received3," +
        "paytype3," +
        "paymentdate3," +
        "custrefstr," +
        "notes" +
      	")" +
      	" VALUES (" +
        sqlLiteral(docid) + "," +
        "'" + sdf_d.format(curDate) + "'" + "," +
        "'" + sdf_t.format(curDate) + "'" + "," +
        "" + (loc == null ? 0 : loc.getLatitude()) + "" + "," +
        "" + (loc == null ? 0 : loc.getLongitude()) + "" + "," +
        "" + BatteryInfo.getBatteryLevel(this) + "" + "," +
        "" + "0" + "" + "," +
        sqlLiteral(operid) + "," +
        "" + opercode + "" + "," +
        "" + opertype + "" + "," +
        sqlLiteral(posid) + "," +
        sqlLiteral(deviceid) + "," +
        sqlLiteral(DBMain.sAgentId) + "," +
        sqlLiteral(routeid) + "," +
        "" + order_total + "" + "," +
        "" + order_vat + "" + "," +
        "" + order_discount + "" + "," +
        "" + order_received + "" + "," +
        "" + "0" + "" + "," +
        "'" + "" + "'" + "," +
        "" + order_total_2 + "" + "," +
        "" + order_vat_2 + "" + "," +
        "" + order_discount_2 + "" + "," +
        "" + order_received_2 + "" + "," +
        "" + "0" + "" + "," +
        "'" + "" + "'" + "," +
        "" + order_total_3 + "" + "," +
        "" + order_vat_3 + "" + "," +
        "" + order_discount_3 + "" + "," +
        "" + order_received_3 + "" + "," +
        "" + "0" + "" + "," +
        "'" + "" + "'" + "," +
        "'" + "" + "'" + "," +
        //User-typed note: single quotes are doubled for the SQL literal
        "'" + (docnote != null ? docnote.replace("'", "''") : docnote) + "'" +
      	")";
        // The header gets workstate 0, coordinates 0 when no location is known, pay types 0, empty
        // payment dates and reference, and the amounts of all three forms.
        mDataBase.execSQL(queryStr);
        
        //*** Save detail info
        for (int i=0; i < proceededstock.size(); i++) {
        	
        	StockObject tmpstockobj = proceededstock.get(i);
        	
        	String prmdocid = docid; 
        	// Ids and codes are trimmed before being written.
        	String prmstockid = tmpstockobj.getId().trim();
        	String prmstockcode = tmpstockobj.getCode().trim();

        	double prmtransqty = tmpstockobj.getTransQty();
        	double prmtransprice = tmpstockobj.getTransPrice();
        	String prmtranspriceid = tmpstockobj.getTransPriceId();
        	double prmtranstotal = tmpstockobj.getTransTotal();
        	double prmtransvat = tmpstockobj.getTransVat();
        	double prmtransdiscount = tmpstockobj.getTransDiscount();

        	double prmtransqty2 = tmpstockobj.getTransQty2();
        	double prmtransprice2 = tmpstockobj.getTransPrice2();
        	String prmtranspriceid2 = tmpstockobj.getTransPriceId2();
        	double prmtranstotal2 = tmpstockobj.getTransTotal2();
        	double prmtransvat2 = tmpstockobj.getTransVat2();
        	double prmtransdiscount2 = tmpstockobj.getTransDiscount2();

        	double prmtransqty3 = tmpstockobj.getTransQty3();
        	double prmtransprice3 = tmpstockobj.getTransPrice3();
        	String prmtranspriceid3 = tmpstockobj.getTransPriceId3();
        	double prmtranstotal3 = tmpstockobj.getTransTotal3();
        	double prmtransvat3 = tmpstockobj.getTransVat3();
        	double prmtransdiscount3 = tmpstockobj.getTransDiscount3();
        	
        	// Each line carries the three forms' values; state is 0 and the spare numeric and text
        	// columns are written as 0 and empty strings.
        	queryStr = "INSERT INTO " + "operations_doc_items" + 
        	" (docid,itemid,itemcode,qty,price,priceid,total,vat,discount,qty2,price2,priceid2,total2,vat2,discount2,qty3,price3,priceid3,total3,vat3,discount3,state,date,time,note,numval1,numval2,numval3,numval4,numval5,strval1,strval2,strval3,strval4,strval5,prmcode)" +
        	" VALUES (" + sqlLiteral(prmdocid) + "," + sqlLiteral(prmstockid) + "," + sqlLiteral(prmstockcode) + "," + prmtransqty + "," + prmtransprice + "," + sqlLiteral(prmtranspriceid) + "," + prmtranstotal + "," + prmtransvat + "," + prmtransdiscount + "," + prmtransqty2 + "," + prmtransprice2 + "," + sqlLiteral(prmtranspriceid2) + "," + prmtranstotal2 + "," + prmtransvat2 + "," + prmtransdiscount2 + "," + prmtransqty3 + "," + prmtransprice3 + "," + sqlLiteral(prmtranspriceid3) + "," + prmtranstotal3 + "," + prmtransvat3 + "," + prmtransdiscount3 + ",0,'','','',0,0,0,0,0,'','','','','','')";
        	mDataBase.execSQL(queryStr);
        }

        //+++Save external files
        for (int i=0; i < extfiles.size(); i++) {       	
        	ExtFileInfo fileinfo = extfiles.get(i);
        	String prmdocid = docid; 
        	String prmfilepath = fileinfo.getFilePath(); 
        	String prmstate = String.valueOf(fileinfo.getFileState());
        	
        	// The file state is numeric and goes into the SQL unquoted.
        	queryStr = "INSERT INTO " + "operations_doc_extfiles" + 
        	" (docid,filename,workstate)" +
        	" VALUES (" + sqlLiteral(prmdocid) + "," + sqlLiteral(prmfilepath) + "," + prmstate + ")";
        	mDataBase.execSQL(queryStr);
        }
        
        //+++Save counted bar codes
        for (int i=0; i < stockbarcodes.size(); i++) {
        	StockBarCodeInfo stockBarCode = stockbarcodes.get(i);
        	// Bar codes are written with bound parameters in the order of the list.
        	mDataBase.db.execSQL("INSERT INTO operations_doc_stockbrcodes (docid,stockid,barcode,workstate) VALUES (?,?,?,?)",
        			new Object[] { docid, stockBarCode.getStockId(), stockBarCode.getBarCode(), stockBarCode.getState() });
        }
        
        //+++Update outlet state if operation for posinfo
        if (routeid.length() > 0) {
            // For an operation started from a route, the outlet is marked processed in that route;
            // an empty routeid skips it.
            String prmrouteid = routeid;
            String prmposid = posid;
            queryStr = "UPDATE dayroute_poses SET processed = 1 WHERE routeid = " + sqlLiteral(prmrouteid) + " " + " AND posid = " + sqlLiteral(prmposid) + " ";
            mDataBase.execSQL(queryStr);
        }
	}

	private void saveOrderStockData_FinishStage() {
		
		//+++Recover visibility flag after Activity state change
		sVisibleSaveOrderStockDataFlag = false;

		// No data is returned with the result; the caller reads the saved rows itself.
		setResult(Activity.RESULT_OK, null);
		finish();
	}

	/********************************************************************/
	/*** Routine method                                               ***/
	/********************************************************************/
    private void log ( String message, String error )
	{ 
	    // Shows an alert only for a real error and only while the activity is alive.
	    if (error != null && !mDestroyed)
	    	new android.app.AlertDialog.Builder(this) 
	                        .setMessage(message + ":\n" + error)
	                        .setTitle(android.R.string.dialog_alert_title)
	                        .setPositiveButton(android.R.string.ok, null) 
	                        .setCancelable(true).show();
	}

	/**
	 * Quotes a value for SQL by wrapping it in single quotes after doubling inner quotes, for
	 * example O'Neil becomes 'O''Neil'.
	 */
	private static String sqlLiteral(String value) {
		//Single quotes are doubled for the SQL literal
		return "'" + (value != null ? value.replace("'", "''") : value) + "'";
	}

	/**
	 * A category has a child when any fullstock entry names its id as parent; items never have
	 * children.
	 */
	private boolean haveChild(StockObject parent) {
		//Object type 1 - stock item, has no children
		if (parent.getObjectType() == 1) return false;
		
		for (int i=0; i < fullstock.size(); i++) {
			if (fullstock.get(i).getParent().equals(parent.getId())) return true;
		}
		
		return false;
	}

	/**
	 * Edits are recorded only while docworkstate is 0. Any old line with the same id is removed
	 * first, so an item appears at most once, and it is re-added only if a form has a positive
	 * quantity, so setting every quantity to 0 drops the line.
	 */
	private void processStock(StockObject tmpstock) {

		//+++Add element to processed stock list if something processed
		if ( docworkstate == 0 ) {
			
			//*** Delete object if exist
			for (int i=0; i < proceededstock.size(); i++) {
				if (proceededstock.get(i).getId().equals(tmpstock.getId())) {
					proceededstock.remove(i);
					break;
				}
			}
			
			//*** Add object
			if (tmpstock.getTransQty() > 0 || tmpstock.getTransQty2() > 0 || tmpstock.getTransQty3() > 0)
				proceededstock.add(tmpstock);
			
			//+++Enable OK button
			findViewById(R.id.btProceed).setEnabled(true);
			
			//*** Set new value to display list
			for (int i=0; i < displayedstock.size(); i++) {
				// Puts the passed object into the display list at the slot with the same id, so
				// rows show it.
				if (displayedstock.get(i).getId().equals(tmpstock.getId())) {
					displayedstock.set(i, tmpstock);
					break;
				}
			}

			//*** Set new value to main list
			for (int i=0; i < fullstock.size(); i++) {
				// Same replacement in fullstock, so filtering and later lookups see the edited
				// object.
				if (fullstock.get(i).getId().equals(tmpstock.getId())) {
					fullstock.set(i, tmpstock);
					break;
				}
			}
	        ((BaseAdapter) orderStockListView.getAdapter()).notifyDataSetChanged();

			//*** Set summary information
			setSummaryInfo();
		}
	}

    /**
     * Linear search by id in the order lines; used by getView to pick the highlighted layout.
     */
    private boolean isProcessed(StockObject stock) {
    	boolean result = false;	
		
    	for (int i=0; i < proceededstock.size(); i++) {
    		if (proceededstock.get(i).getId().equals(stock.getId())) {
    			result = true;
    			break;
    		}
    	}
		
		return result;
    }

    /********************************************************************/
	/*** Handling processed data                                      ***/
	/********************************************************************/
	private class OrderStockAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		@SuppressWarnings("unused")
		private Context mContext;
		
	    public OrderStockAdapter(Context context) {
	    	mContext = context;
	        mInflater = LayoutInflater.from(context);
	    }
	    
	    @Override
	    public int getCount() {
	    	// While loading, or when nothing is visible, the list reports one row so the empty
	    	// placeholder can be shown.
	    	if (sStartInitOrderStockDataFlag || displayedstock.size() == 0)
	    		return 1;
	    	else
	    		return displayedstock.size();
	    }

	    @Override
	    public Object getItem(int position) {
	        // Only valid for real rows; the placeholder position is past the end of
	        // displayedstock.
	        return displayedstock.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	try {
	    	    
	    		//*** Checking for start data loading
	    		if (sStartInitOrderStockDataFlag || position >= displayedstock.size()) {
	    			// Placeholder row: reuses a recycled view only if it is the plain item layout,
	    			// checked through its root id.
	    			if (convertView == null) {
	    	    	    convertView = mInflater.inflate(R.layout.order_operation_result, null);
	    	    	}
	    			else {
	    				// A recycled view of another layout cannot show these fields, so a new one
	    				// is inflated.
	    				if (convertView.getId() != R.id.order_operation_result) {
	    	    	    	convertView = mInflater.inflate(R.layout.order_operation_result, null);
	    				}
	    			}

					//+++Set title text for empty block
    				((TextView) convertView.findViewById(R.id.info_desc)).setGravity(Gravity.CENTER_HORIZONTAL);
    				((TextView) convertView.findViewById(R.id.info_desc)).setText(getString(R.string.lb_empty_data));
    				
    				//+++Hide details
    				((TextView) convertView.findViewById(R.id.info_value)).setVisibility(View.GONE);
    				((TextView) convertView.findViewById(R.id.info_available)).setVisibility(View.GONE);
    				((LinearLayout) convertView.findViewById(R.id.order_operation_result_divider)).setVisibility(View.GONE);
    				((LinearLayout) convertView.findViewById(R.id.order_operation_result_trans)).setVisibility(View.GONE);
	    			
	    	    }
	    		else {
		    		//*** Getting stock object		    
					StockObject tmpstockrec = displayedstock.get(position);
		    		
		    		if (tmpstockrec != null) {
		    			
		    			//*** Separate view for item definition (object type 1)
						if (tmpstockrec.getObjectType() == 1) {
							
							if (convertView == null) {
								// Lines already in the order use the highlighted layout; the root
								// id tells the two item layouts apart.
								if (isProcessed(tmpstockrec))
									convertView = mInflater.inflate(R.layout.order_operation_result_highlited, null);
								else
		    	    	    		convertView = mInflater.inflate(R.layout.order_operation_result, null);
		    			    }
		    				else {
		    					if (isProcessed(tmpstockrec)) {
		    						if (convertView.getId() != R.id.order_operation_result_highlited)
		    							convertView = mInflater.inflate(R.layout.order_operation_result_highlited, null);
		    					}
		    					else {
		    						if (convertView.getId() != R.id.order_operation_result)
		    	    	    	    	convertView = mInflater.inflate(R.layout.order_operation_result, null);
		    					}
		    			    }

							//+++Set original text format for item block
		    				((TextView) convertView.findViewById(R.id.info_desc)).setGravity(Gravity.LEFT);
		    				
		    				//+++Show details
		    				((TextView) convertView.findViewById(R.id.info_value)).setVisibility(View.VISIBLE);
		    				((TextView) convertView.findViewById(R.id.info_available)).setVisibility(View.VISIBLE);
		    				((LinearLayout) convertView.findViewById(R.id.order_operation_result_divider)).setVisibility(View.VISIBLE);
		    				((LinearLayout) convertView.findViewById(R.id.order_operation_result_trans)).setVisibility(View.VISIBLE);
		    				((LinearLayout) convertView.findViewById(R.id.order_operation_result_trans)).setOnClickListener(transValuesListener);
		    				((LinearLayout) convertView.findViewById(R.id.order_operation_result_trans)).setTag(tmpstockrec);
		    				
		    				//+++Set values
			    			((TextView) convertView.findViewById(R.id.info_desc)).setText(tmpstockrec.getDesc());
			    			((TextView) convertView.findViewById(R.id.info_value)).setText(getString(R.string.lb_stock_price) + " " + String.format("%.2f", tmpstockrec.getTransPrice_byForm(current_form)));
			    			// Stock on hand and the entered quantity use three decimals for the
			    			// same units as the rounding rule, whole numbers otherwise.
			    			if (tmpstockrec.getUnits().equals("1") || tmpstockrec.getUnits().equals("2") || (tmpstockrec.getUnits().equals("4") && tmpstockrec.getType().equals("0")))
			    				((TextView) convertView.findViewById(R.id.info_available)).setText(getString(R.string.lb_order_stock_available) + " " + String.format("%.3f", tmpstockrec.getQty()));
			    			else
			    				((TextView) convertView.findViewById(R.id.info_available)).setText(getString(R.string.lb_order_stock_available) + " " + String.format("%.0f", tmpstockrec.getQty()));
			    			if (tmpstockrec.getUnits().equals("1") || tmpstockrec.getUnits().equals("2") || (tmpstockrec.getUnits().equals("4") && tmpstockrec.getType().equals("0")))
			    				((TextView) convertView.findViewById(R.id.trans_qty)).setText(String.format("%.3f", tmpstockrec.getTransQty_byForm(current_form)));
			    			else
			    				((TextView) convertView.findViewById(R.id.trans_qty)).setText(String.format("%.0f", tmpstockrec.getTransQty_byForm(current_form)));
			    			((TextView) convertView.findViewById(R.id.trans_total)).setText(String.format("%.2f", tmpstockrec.getTransTotal_byForm(current_form)));
			    			
						}
						
						//*** Separate view for category definition (object type 0)
						else if (tmpstockrec.getObjectType() == 0) {
							
							// Category rows use their own layout and show the collapsed or
							// expanded icon.
							if (convertView == null) {
		    	    	    	convertView = mInflater.inflate(R.layout.order_operation_category_result, null);
		    			    }
		    				else {
		    					if (convertView.getId() != R.id.order_operation_category_result)
		    	    	    	    	convertView = mInflater.inflate(R.layout.order_operation_category_result, null);
		    			    }
							
		    				//+++Set values
			    			((TextView) convertView.findViewById(R.id.info_desc)).setText(tmpstockrec.getDesc());
			    	    	if (tmpstockrec.isCollapsed()) {
			    	    		((ImageView) convertView.findViewById(R.id.stateImage)).setImageResource(R.drawable.expander_ic_maximized);
			    	    	}
			    	    	else {
			    	    		((ImageView) convertView.findViewById(R.id.stateImage)).setImageResource(R.drawable.expander_ic_minimized);
			    	    	}
						}						
		    		}	    			
	    		}
	    	}
	    	catch (Exception ex) {
				// Any failure while filling a row shows the placeholder row, so the list keeps
				// drawing.
				if (convertView == null) {
	    	    	convertView = mInflater.inflate(R.layout.order_operation_result, null);
	    		}
	    		else {
	    			if (convertView.getId() != R.id.order_operation_result) {
	    	    	    	convertView = mInflater.inflate(R.layout.order_operation_result, null);
	    			}
	    		}

				//+++Set title text for empty block
				((TextView) convertView.findViewById(R.id.info_desc)).setGravity(Gravity.CENTER_HORIZONTAL);
				((TextView) convertView.findViewById(R.id.info_desc)).setText(getString(R.string.lb_empty_data));
				
				//+++Hide details
				((TextView) convertView.findViewById(R.id.info_value)).setVisibility(View.GONE);
				((TextView) convertView.findViewById(R.id.info_available)).setVisibility(View.GONE);
				((LinearLayout) convertView.findViewById(R.id.order_operation_result_divider)).setVisibility(View.GONE);
				((LinearLayout) convertView.findViewById(R.id.order_operation_result_trans)).setVisibility(View.GONE);
	    	}
    		
	    	return convertView;
	    }
	}
	
    
	/********************************************************************/
	/*** Async tasks                                                  ***/
	/********************************************************************/
	private class InitOrderStockData extends AsyncTask<String, String, Void> {
		/**
		 * Runs the load stage off the UI thread; errors are reported through publishProgress
		 * because only onProgressUpdate may show the alert.
		 */
		@Override
		protected Void doInBackground(String... params) {
			try {
				initOrderStockData_AsyncStage();
			} catch (Exception e) {
				// After a failed load all lists are emptied, so the placeholder row is shown and
				// Proceed stays disabled.
				fullstock.clear();
				displayedstock.clear();
				proceededstock.clear();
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
            // Set before the background stage starts so getCount shows the placeholder and a
            // second start is refused.
            sStartInitOrderStockDataFlag = true;
            
            if(sVisibleInitOrderStockDataFlag) {
            	showDialog(DIALOG_DATALOADING_KEY);
            }
		}

        @Override
		protected void onPostExecute(Void unused) {

			super.onPostExecute(unused);

			// Cleared first so closeDBIfIdle can close the database when the activity is already
			// gone.
			sStartInitOrderStockDataFlag = false;
			// After destruction only the database is closed; no dialog or view is touched.
			if (mDestroyed) { closeDBIfIdle(); return; }

			if(sVisibleInitOrderStockDataFlag) {
				removeDialog(DIALOG_DATALOADING_KEY);
			}
			
			// Installs the adapter and summary for the loaded data.
			initOrderStockData_FinishStage();
		}
	}
	
    
	private class SaveOrderStockData extends AsyncTask<String, String, Void> {
		/**
		 * True only when the save stage and the transaction end completed without an exception.
		 */
		private boolean saved = false;

		@Override
		protected Void doInBackground(String... params) {
			try {
				// setTransactionSuccessful is reached only if the save stage returns normally, and
				// endTransaction runs either way through finally.
				mDataBase.db.beginTransaction();
				try {
					saveOrderStockData_AsyncStage();
					mDataBase.db.setTransactionSuccessful();
				} finally {
					mDataBase.db.endTransaction();
				}
				saved = true;
			} catch (Exception e) {
				// The save stage catches its own errors, so onPostExecute still runs. A failed
				// save is rolled back and the activity stays open.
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
            // Set before saving so a second confirmation starts no task and the database is not
            // closed under it.
            sStartSaveOrderStockDataFlag = true;
            
            if(sVisibleSaveOrderStockDataFlag) {
            	showDialog(DIALOG_DATASAVING_KEY);
            }
		}

        @Override
		protected void onPostExecute(Void unused) {

			super.onPostExecute(unused);

			sStartSaveOrderStockDataFlag = false;
			if (mDestroyed) { closeDBIfIdle(); return; }

			if(sVisibleSaveOrderStockDataFlag) {
				removeDialog(DIALOG_DATASAVING_KEY);
			}
			
			// A failed save leaves the activity open with its data, so the user can try again.
			if (saved) saveOrderStockData_FinishStage();
		}
	}

    /********************************************************************/
	/*** Other operation                                              ***/
	/********************************************************************/
    /**
     * Recalculates totals of the current form and shows them in the summary line
     */
    private void setSummaryInfo() {
		
    	// Arrays start at zero, so lines with no positive total for this form add nothing; for
    	// example form totals 10.00 and 5.50 sum to 15.50.
    	double[] transtotal = new double[proceededstock.size()];
		double[] transvat = new double[proceededstock.size()];
		StringBuffer sbTotal = new StringBuffer();
		
		for (int i=0; i < proceededstock.size(); i++) {
			StockObject tmpStockRec = proceededstock.get(i);
			
			if (tmpStockRec != null) {
				// Only positive totals count, and each contributes its own VAT.
				if (tmpStockRec.getTransTotal_byForm(current_form) > 0) {
					transtotal[i] = tmpStockRec.getTransTotal_byForm(current_form);
					transvat[i] = tmpStockRec.getTransVat_byForm(current_form);
				}
			}
		}
		
		// The sums go into the shown form's set; the other forms keep their stored amounts.
		if (current_form == 3){
			order_total_3 = NumberRound.doubleAdditionRound(transtotal, 2);
			order_vat_3 = NumberRound.doubleAdditionRound(transvat, 2);
		}
		else if (current_form == 2){
			order_total_2 = NumberRound.doubleAdditionRound(transtotal, 2);
			order_vat_2 = NumberRound.doubleAdditionRound(transvat, 2);
		}
		else {
			order_total = NumberRound.doubleAdditionRound(transtotal, 2);
			order_vat = NumberRound.doubleAdditionRound(transvat, 2);
		}

		//*** Display information
 		sbTotal.append(getString(R.string.lb_order_summary_title)).append(" ").append(String.format("%.2f", current_form == 3 ? order_total_3 : (current_form == 2 ? order_total_2 : order_total))).append(" ");			
 		// The summary reads "total, VAT; received" for the shown form, each with 2 decimals.
 		sbTotal.append(getString(R.string.lb_order_summary_title_vat)).append(" ").append(String.format("%.2f", current_form == 3 ? order_vat_3 : (current_form == 2 ? order_vat_2 : order_vat))).append("; ");			
 		sbTotal.append(getString(R.string.lb_order_summary_title_received)).append(" ").append(String.format("%.2f", current_form == 3 ? order_received_3 : (current_form == 2 ? order_received_2 : order_received))).append(" ");			
 		((TextView)findViewById(R.id.summary_info_title)).setText(sbTotal.toString());
	}
    
    private void showMoneyReceipt() {
		// The tag is cleared because the money receipt concerns the whole order, not one item.
		dlgEnterNumber.setTag(null);
		dlgEnterNumber.setOperation(3);
		showDialog(DIALOG_ENTER_NUMBER_ID);
	}

    /**
	 * Hiding not visible for search criteria elements
	 */
	private void setItemVisibility() {

		// Items are hidden or shown inside filterItemByCriteria_inCategory; here each category is
		// shown only when at least one item below it matches the filter.
		for (int i=0; i < fullstock.size(); i++) {

			StockObject tmp = fullstock.get(i);
			
			if (tmp.getObjectType() == 0) {
				
				// Counts matching items under this category and, as a side effect, sets those
				// items' visibility.
				int filtered_item_count = filterItemByCriteria_inCategory(tmp.getId(), tmp.isCollapsed());

				if (filtered_item_count > 0) {
					tmp.setVisible(true);
				}
				else {
					tmp.setVisible(false);
				}				
			}
		}
	}
	
	/**
	 * Matching items count toward the category even when it is collapsed, so a collapsed category
	 * stays listed. For filter "milk", items "Milk 1L" and "Bread" give 1: the first is visible
	 * unless its category is collapsed, the second is hidden.
	 */
	private int filterItemByCriteria_inCategory(String categoryid, boolean category_collapsed){
		int filtered_item_count = 0;

		for (int i=0; i < fullstock.size(); i++) {
			StockObject tmp = fullstock.get(i);			
			// Child categories are counted recursively, each using its own collapse flag for its
			// items.
			if (tmp.getParent().equals(categoryid)) {
				if (tmp.getObjectType() == 0) {
					filtered_item_count = filtered_item_count + filterItemByCriteria_inCategory(tmp.getId(), tmp.isCollapsed());
				}
				else {
					boolean item_filtered = false;
					
					if (mCurTextFilter.length() > 0) {
						if (tmp.getDesc().toLowerCase().contains(mCurTextFilter)) item_filtered = true;
					}
					else {
						item_filtered = true;
					}					
					
					if (item_filtered) {
						filtered_item_count++;
						
						if (category_collapsed) 
							tmp.setVisible(false);
						else
							tmp.setVisible(true);
					}
					else
						tmp.setVisible(false);					
				}
			}				
		}
		
		return filtered_item_count;
	}
	
	/**
	 * Rebuilds the visible list from fullstock and redraws; callers run setItemVisibility first so
	 * the flags are current.
	 */
	private void updateDisplayedValues() {
		//*** Refilling display list
        displayedstock.clear();
		for (int i=0; i < fullstock.size(); i++) {
			if (fullstock.get(i).isVisible()) displayedstock.add(fullstock.get(i));
		}			
		
		//*** Refresh display list
        ((BaseAdapter) orderStockListView.getAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * If any category is expanded all categories collapse; only when every category is already
	 * collapsed do they all expand.
	 */
	private void MinMaxGroups() {
		
		//+++Find state, which displayed for elements
		boolean isExpandedExist = false;
		for (int i=0; i < fullstock.size(); i++) {
			StockObject tmp = fullstock.get(i);
			
			if (tmp.getObjectType() == 0) {
				if (tmp.isCollapsed() == false) {
					isExpandedExist = true;
				}
			}
		}
		
		//*** Set change collapsed state and selection depends on previous state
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
	 * Returns the first fullstock entry with the id, or null when none matches.
	 */
	private StockObject getStockById(String stockid) {
	
		StockObject tmpStock = null;
		
		for (int i=0; i < fullstock.size(); i++) {
			StockObject tmp = fullstock.get(i);
			
			if (tmp.getId().equals(stockid)) {
				tmpStock = tmp;
				break;
			}
		}
		
		return tmpStock;
	}

	/**
	 * The ZXing scan result arrives in onActivityResult under IntentIntegrator.REQUEST_CODE and is
	 * used as the search text.
	 */
	public void startBarCodeScanner() {
		IntentIntegrator scanIntegrator = new IntentIntegrator(this);
		scanIntegrator.initiateScan();
	}

	/**
	 * Passes the current bar-code list, workstate and the item's id and description; the result
	 * comes back under MSG_BAR_CODE.
	 */
	private void StartScanBarcode(StockObject stock) {
		try {
			Intent stockBarCodesActivity = new Intent(this, StockBarCodesActivity.class);
			stockBarCodesActivity.putParcelableArrayListExtra("com.quanolin.android.mobilesop.operations.StockBarCodeInfo", stockbarcodes);
			stockBarCodesActivity.putExtra("docworkstate", docworkstate);
			stockBarCodesActivity.putExtra("stockid", stock.getId());
			stockBarCodesActivity.putExtra("stockdesc", stock.getDesc());
			startActivityForResult(stockBarCodesActivity, MSG_BAR_CODE);
		} catch (Exception ex) {
			DisplayErrorHandler.displayError(this, ex.toString());
		}
	}
	
}
