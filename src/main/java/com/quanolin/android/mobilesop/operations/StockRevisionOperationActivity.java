/*
 * Lets the user record quantities against a stock catalog grouped by category, then stores them as
 * a document in the local database. onCreate reads the route, point and document keys from the
 * launching Intent and starts a background load. That load fills fullstock with category rows
 * followed by their items, and, for an existing document, fills proceededstock and the file and
 * barcode lists. Search text, group toggles and quantity entry change visibility or quantities on
 * those shared lists, then rebuild displayedstock for the list adapter. Saving runs a background
 * task that rewrites the document rows and finishes with RESULT_OK; cancelling finishes with
 * RESULT_CANCELED.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

public class StockRevisionOperationActivity extends Activity implements OnClickListener {

	//constants define below
    private static final int MSG_EXT_PHOTO = 2;
    /**
     * Request codes for startActivityForResult; onActivityResult tells the photo and barcode
     * screens apart by these values and handles the scanner library's own request code separately.
     */
    private static final int MSG_BAR_CODE = 6;
    /**
     * Ids of the managed progress dialogs shown while loading and saving; onCreateDialog builds
     * them, and removeDialog discards them afterwards so a later run gets a fresh instance.
     */
    private static final int DIALOG_DATALOADING_KEY = 0;
    private static final int DIALOG_DATASAVING_KEY = 1;
    /**
     * Managed dialog id for the quantity entry dialog built by enterNumber.
     */
    static final int DIALOG_ENTER_NUMBER_ID = 10;
    /**
     * Operation code set on the enterNumber dialog before it is shown; onPrepareDialog and the OK
     * listener act only when the dialog carries this value.
     */
    private static final int MSG_STOCK_QTY = 4;
    
    //UI elements declare below
    private TextView centerTitleText = null;
    private TextView leftTitleText = null;
    private TextView rightTitleText = null;
    private ListView stockListView = null;
    /**
     * One click listener shared by the quantity area of every item row; each row stores its
     * StockObject as the view tag so the listener knows which item was tapped.
     */
    private final TransValuesOnClickListener transValuesListener = new TransValuesOnClickListener(this);
    
    private DBMain mDataBase = null;

    //UI dialog elements declare below
    private final StockRevisionOperationActivity.EnterNumberOkOnClickListener enterNumberOkListener = new StockRevisionOperationActivity.EnterNumberOkOnClickListener(this);
    private final StockRevisionOperationActivity.EnterNumberCancelOnClickListener enterNumberCancelListener = new StockRevisionOperationActivity.EnterNumberCancelOnClickListener(this);
    /**
     * Java runs field initialisers in textual order, so the OK and Cancel listeners declared just
     * above already exist when they are handed to enterNumber here.
     */
    private final enterNumber dlgEnterNumber = new enterNumber(this, enterNumberOkListener, enterNumberCancelListener);
    
    /**
     * Each sStart flag is true from a task's onPreExecute until its onPostExecute. It keeps a
     * second load or save from starting and holds back closeDBIfDestroyed while a task still runs.
     * The adapter also reports a single placeholder row while the load flag is set.
     */
    private boolean sStartInitStockDataFlag = false;
    /**
     * Each sVisible flag records that a progress dialog was requested; the tasks show the dialog
     * when they start and remove it when they finish only while the flag is set.
     */
    private boolean sVisibleInitStockDataFlag = false;
    private boolean sStartSaveStockDataFlag = false;
    private boolean sVisibleSaveStockDataFlag = false;
    /**
     * Set in onDestroy; tasks that finish later check it to close the database and skip their UI
     * work, and log() shows no alert once it is set.
     */
    private boolean mDestroyed = false;

    //variables declare below
    private String posid = "";
    /**
     * Values copied from the launching Intent in onCreate; docid is replaced by a new UUID when a
     * new document is saved.
     */
    private String postitle = "";
    private String routeid = "";
    private int opercode = 0;
    private int opertype = 0;
    private String operid = "";
    private String opername = "";
    private String docid = "";
    private String docnote = "";
    /**
     * A value of 1 on an existing document locks it: items are marked unchangeable, Proceed stays
     * disabled and the cancel prompt is skipped. processStock accepts changes only while it is 0.
     */
    private int docworkstate = 0;
    /**
     * False when editing an existing document named by docid. It decides whether the load reads
     * saved lines, and whether saving deletes and rewrites rows or creates a new id.
     */
    private boolean newoperation = true;
    
    /**
     * Flat list holding every category row (object type 0) followed by its item rows (object type
     * 1), in query order; the other two lists hold references to these same objects.
     */
    private List<StockObject> fullstock = new ArrayList<StockObject>();
    /**
     * The currently visible subset of fullstock, in the same order; this is what the adapter
     * reads, and updateDisplayedValues rebuilds it after visibility changes.
     */
    private List<StockObject> displayedstock = new ArrayList<StockObject>();
    /**
     * Items with a positive quantity in any of the three quantity slots, and exactly the lines
     * that saving writes. Each id appears at most once, because processStock removes an entry
     * before re-adding it.
     */
    private List<StockObject> proceededstock = new ArrayList<StockObject>();    
    
    /**
     * Attached files and barcodes: loaded with an existing document, replaced wholesale by results
     * from the photo and barcode screens, and written back in full on save.
     */
    private ArrayList<ExtFileInfo> extfiles = new ArrayList<ExtFileInfo>();
    private ArrayList<StockBarCodeInfo> stockbarcodes = new ArrayList<StockBarCodeInfo>();
    
    
    /**
     * Lowercased search text; an empty value matches every item.
     */
    private String mCurTextFilter = "";
    
    /**
     * Two-decimal sums computed by setSummaryInfo from proceededstock.
     */
    private double oper_total = 0;
    private double oper_vat = 0;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The custom title feature must be requested before setContentView and its layout set
        // afterwards, otherwise the window rejects the request.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.stock_operation);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.stock_operation_title);
        
        //get current resource
        centerTitleText = (TextView)findViewById(R.id.title_center);
        leftTitleText = (TextView)findViewById(R.id.title_left);
        rightTitleText = (TextView)findViewById(R.id.title_right);
        

        
        // Proceed starts disabled; the load finish stage or the first quantity change enables it.
        findViewById(R.id.btProceed).setOnClickListener(this);
        findViewById(R.id.btProceed).setEnabled(false);
        findViewById(R.id.btCancel).setOnClickListener(this);
        findViewById(R.id.btExtPhoto).setOnClickListener(this);
        findViewById(R.id.btMinMax).setOnClickListener(this);
        findViewById(R.id.btBarCode).setOnClickListener(this);
        ((EditText)findViewById(R.id.search_box)).addTextChangedListener(new searchTextWatcher());
        findViewById(R.id.btSearchClear).setOnClickListener(this);
        
        stockListView = (ListView)findViewById(R.id.stock_list);
        stockListView.setOnItemClickListener(new StockListOnItemClickListener(this));
        
        //open data base
        mDataBase = new DBMain(this);
        // The database stays open for the activity's whole life and is closed in onDestroy, or
        // when a task still running at that point ends. The background tasks use the same instance.
        mDataBase.openDB();
        
        //initialize variables with extra elements
        Intent data = getIntent();
        // Missing string extras come back null. opertype defaults to 1, opercode and docworkstate
        // to 0, and a missing newoperation flag means a new document.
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

        centerTitleText.setText(opername);
        leftTitleText.setText("");
        rightTitleText.setText("");
        ((TextView)findViewById(R.id.customer_title)).setText(postitle);

        //initialize data based on previous/preset solution
        initStockData_StartStage();
        
        //check possible fake GPS
        if(SetupPreferencesActivity.getBlockFakeGPS(StockRevisionOperationActivity.this) > 0) DeviceLocationManager.checkFakeGPS(this, true);
        
    }
    
    @Override
    protected void onStart() {
        
        super.onStart();
    }

    @Override
    public void onResume() {
        
        super.onResume();
        
        AppLocale.checkLocale(StockRevisionOperationActivity.this);    
        
    }    

    @Override
    protected void onDestroy() {
        
        // The flag is set before the check, so a task still running sees it in its onPostExecute
        // and closes the database at that point.
        mDestroyed = true;
        closeDBIfDestroyed();
        super.onDestroy();
    }    
    
    /**
     * Closes the database only once the activity is destroyed and neither task is running, and
     * reports whether the activity is destroyed so callers can stop. It is called from onDestroy
     * and from each task's onPostExecute, so whichever of these comes last does the closing.
     */
    private boolean closeDBIfDestroyed() {
        if(mDestroyed && !sStartInitStockDataFlag && !sStartSaveStockDataFlag) mDataBase.closeDB();
        return mDestroyed;
    }
    
    /**
     * Listener for OnClick events
     */
    public void onClick(View v) {
        
        int vId = v.getId();
        if(vId == R.id.btProceed) {
            // processStock enables Proceed even when a change empties the list, so this size check
            // keeps the confirm dialog from opening with nothing to save.
            if(proceededstock.size() > 0) 
                ConfirmDialog();
        } else if(vId == R.id.btCancel) {
            // Asks first only when there is unsaved work (a processed item or an attached file)
            // and the document is not a locked existing one. For example, an existing document
            // with docworkstate 1 and five items closes at once, while a new document with one
            // attached file prompts.
            if( !(!newoperation && (docworkstate == 1 )) && (proceededstock.size() > 0 || extfiles.size() > 0) ) {
                showCancelDialog();
            } else {
                cancelStockData(); 
            }
        } else if(vId == R.id.btExtPhoto) {
            StartExtPhotoFiles();
        } else if(vId == R.id.btMinMax) {
            MinMaxGroups();
        } else if(vId == R.id.btSearchClear) {
            // Setting the box to empty also fires searchTextWatcher, which filters again; the
            // explicit calls that follow repeat that work.
            mCurTextFilter = "";
            ((EditText)findViewById(R.id.search_box)).setText("");
            setItemVisibility();
            updateDisplayedValues();
        } else if(vId == R.id.btBarCode) {
            startBarCodeScanner();
        }
        
    }
    
    /**
     * Creating menus items if menu is pressed
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.operationactivity_menu, menu);
        return true;
    }
    
    /**
     * Listener for menu items
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        super.onOptionsItemSelected(item);
        
        boolean ret = false;  
        
        // Only the photo item is handled; any other item returns false.
        if (item.getItemId() == R.id.menu_ext_photo) {
            StartExtPhotoFiles();
            ret = true;
        }
        return ret;
    }    
    
    /**
     * Listener for OnActivityResult event
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // The photo screen returns the full file list, which replaces the current one rather than
        // merging with it.
        if (requestCode == MSG_EXT_PHOTO) {
            if (resultCode == RESULT_OK) {
                try { 
                    ArrayList<ExtFileInfo> tmpextfiles = data.<ExtFileInfo>getParcelableArrayListExtra("com.quanolin.android.mobilesop.operations.ExtFileInfo");
                    extfiles.clear();
                    for(int i=0;i<tmpextfiles.size();i++) extfiles.add(tmpextfiles.get(i));
                } catch(Exception e) {
                    DisplayErrorHandler.displayError(this, e.toString());
                }
            }
        }
        
        // The barcode screen returns the whole barcode list plus one item id and an integer count.
        // The list replaces the current one, and the count becomes that item's quantity through
        // the same rounding and processStock path as manual entry.
        if (requestCode == MSG_BAR_CODE) {
            if (resultCode == RESULT_OK) {
                try { 
                    ArrayList<StockBarCodeInfo> tmpStockBarCodes = data.<StockBarCodeInfo>getParcelableArrayListExtra("com.quanolin.android.mobilesop.operations.StockBarCodeInfo");
                    String stockId = data.getStringExtra("stockid"); 
                    int stockQty = data.getIntExtra("stockqty", 0);
                    stockbarcodes.clear();
                    for(int i=0;i<tmpStockBarCodes.size();i++) stockbarcodes.add(tmpStockBarCodes.get(i));
                    
                    // An id not found among the loaded rows yields null, so the quantity is
                    // dropped while the returned barcode list is still kept.
                    StockObject stock = getStockById(stockId);
                    if(stock != null) {
                        double enteredQty = (double)stockQty;
                        // Units "1" or "2", or units "4" with type "0", allow fractional
                        // quantities kept to three decimals; every other item is rounded to a
                        // whole number. The same test decides the dialog mode and the displayed
                        // format.
                        if(stock.getUnits().equals("1") || stock.getUnits().equals("2") || (stock.getUnits().equals("4") && stock.getType().equals("0")) ) {
                            enteredQty = NumberRound.doubleRound(enteredQty, 3);
                        } else {
                            enteredQty = NumberRound.doubleRound(enteredQty, 0);
                        }                          
                        
                        stock.setTransQty(enteredQty);
                        // Total and vat are set only from a loaded document line; zeroing them
                        // here leaves this item out of the sums in setSummaryInfo.
                        stock.setTransTotal(0);
                        stock.setTransVat(0);
                        
                        processStock(stock);
                    }
                } catch(Exception e) {
                    DisplayErrorHandler.displayError(this, e.toString());
                }
            }
        } else if (requestCode == IntentIntegrator.REQUEST_CODE) {
            
            // Results from the zxing scanner arrive under its own request code. The scanned text
            // goes into the search box, whose watcher lowercases it and filters the list by it.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if(scanResult != null) {
                //processing barcode
                String scannedBarCode = scanResult.getContents();
                // Null contents, as when the scan ends without a code, show the camera-unavailable
                // message instead.
                if (scannedBarCode != null) {
                    //handle scan result
                    mCurTextFilter = scannedBarCode;
                    ((EditText)findViewById(R.id.search_box)).setText(mCurTextFilter);
                } else {
                    Toast.makeText(StockRevisionOperationActivity.this, R.string.msg_camera_unavailable, Toast.LENGTH_SHORT).show();  
                }
            }            
        }        
        
    }
    
    /**
     * Handles the back key
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        boolean handled = true;
        // Back behaves like the Cancel button. Repeats from a held key, and every other key, go to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if(!( !newoperation && (docworkstate == 1 )) && (proceededstock.size() > 0 || extfiles.size() > 0) ) {
                showCancelDialog();
            } else {
                cancelStockData(); 
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }    
    
    /**
     * Yes discards the input and finishes through cancelStockData, and No just closes the prompt.
     * The prompt is not cancelable, so one of the two must be picked.
     */
    private void showCancelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.lb_cancel_data_title);
        builder.setMessage(R.string.lb_cancel_data_message);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.lb_yes), new StockRevisionOperationActivity.SaveOnClickListener());
        builder.setNegativeButton(getString(R.string.lb_no), new StockRevisionOperationActivity.CancelOnClickListener());
        AlertDialog dialog = builder.create();
        dialog.show();
    }    
    
    private void cancelStockData() {
        // Nothing is written to the database on this path and no data goes back to the caller.
        setResult(Activity.RESULT_CANCELED, null);
        finish();        
    }    
    
    /**
     * Clears the lists before the task refills them; the load flag keeps a second task from
     * starting while one is active.
     */
    private void initStockData_StartStage() {
        
        fullstock.clear();
        proceededstock.clear();
        extfiles.clear();
        sVisibleInitStockDataFlag = true;
        if(!sStartInitStockDataFlag) (new InitStockData()).execute();
        
    }
    
    /**
     * Runs on the background thread and builds every list from the database. Categories come in
     * code order, each followed by its items in sortline order, so fullstock stays grouped. For an
     * existing document, each item's saved line, if present, overrides its three quantity, price
     * and total slots and adds it to proceededstock. Afterwards empty categories are dropped,
     * displayedstock is built, and the document's files and barcodes are loaded. The adapter is
     * attached only in the finish stage, so nothing renders these lists while they fill.
     */
    private void initStockData_AsyncStage() {
        
        Cursor cursorCategory;
        Cursor cursorStock;
        Cursor cursorStockDocVal = null;
        Cursor cursorExtFiles;
        Cursor cursorBarCodes;

        String categoryId;
        String stockId;
        StockObject tmpStock;
        
        cursorCategory = mDataBase.querySQL("SELECT categoryid, name, code FROM stock_categories ORDER BY code");
        if (cursorCategory.moveToFirst()) {
            do {
                categoryId = cursorCategory.getString(cursorCategory.getColumnIndex("categoryid"));
                // Category rows are built with object type 0 and an empty second argument. Item
                // rows pass the category id in that position, and haveChild relies on items
                // reporting it as their parent.
                fullstock.add(new StockObject(0,
                                              "",
                                              categoryId,
                                              cursorCategory.getString(cursorCategory.getColumnIndex("code")),
                                              cursorCategory.getString(cursorCategory.getColumnIndex("name")),
                                              ""));
                
                // Ids are embedded as quoted literals, with quotes doubled by escapeSql.
                cursorStock = mDataBase.querySQL("SELECT s.stockid, s.code, s.desc, s.categoryid, s.analcode, s.vatid, s.vatvalue, s.price, s.price2, s.price3, s.quantity, s.factqty, s.packsize, s.packdesc, s.units, s.type, s.sortline FROM stock s WHERE s.categoryid = '" + escapeSql(categoryId) + "' ORDER BY s.sortline");                
                if (cursorStock.moveToFirst()) {
                    do {
                        cursorStockDocVal = null;
                        stockId = cursorStock.getString(cursorStock.getColumnIndex("stockid"));
                        // An item's saved line is looked up only when editing an existing document
                        // with a non-empty id.
                        if ((!newoperation && (docid.length() > 0))) {
                            cursorStockDocVal = mDataBase.querySQL("SELECT * FROM operations_doc_items WHERE itemid = '" + escapeSql(stockId) + "' AND docid = '" + escapeSql(docid) + "'");
                        }
                        
                        tmpStock = new StockObject(1, 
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
                        // Catalog prices stay unrounded and are also copied, rounded to two
                        // decimals, as default transaction prices; a saved document line overrides
                        // them below.
                        tmpStock.setTransPrice(NumberRound.doubleRound(tmpStock.getPrice(),2));
                        tmpStock.setTransPrice2(NumberRound.doubleRound(tmpStock.getPrice2(),2));
                        tmpStock.setTransPrice3(NumberRound.doubleRound(tmpStock.getPrice3(),2));
                        
                        // The count and moveToFirst checks make an item without a saved line keep
                        // its catalog defaults and stay out of proceededstock.
                        if(!newoperation && (docid.length() > 0) && (cursorStockDocVal != null) && (cursorStockDocVal.getCount() > 0) && cursorStockDocVal.moveToFirst()) {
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
                            
                            // Saved lines of a locked document become read-only; the check after
                            // this block applies the same lock to every item of such a document,
                            // including items with no saved line.
                            if(docworkstate == 1) tmpStock.setCanChange(false);
                            
                            proceededstock.add(tmpStock);                            
                        }
                        
                        // Closed per item, because a new cursor is opened for every stock row.
                        if(cursorStockDocVal != null) cursorStockDocVal.close();
                        
                        if(!newoperation && (docworkstate == 1)) tmpStock.setCanChange(false);
                        
                        fullstock.add(tmpStock);
                        
                    } while (cursorStock.moveToNext());
                }
                cursorStock.close();
            } while (cursorCategory.moveToNext());
        }
        cursorCategory.close();

        //remove empty groups
        for(int i=fullstock.size()-1;i>=0;i--) {
            if(fullstock.get(i).getObjectType() == 0) {
                if(!haveChild(fullstock.get(i))) {
                    fullstock.remove(i);
                }
            }
        }
        
        // At this point visibility is whatever each StockObject starts with; filtering and group
        // toggles recompute it later.
        displayedstock.clear();
        for(int i=0;i<fullstock.size();i++) {
            if(fullstock.get(i).isVisible()) {
                displayedstock.add(fullstock.get(i));
            }
        }
        
        //extfiles
        if ((!newoperation && (docid.length() > 0))) {
            cursorExtFiles = mDataBase.querySQL("SELECT * FROM operations_doc_extfiles WHERE docid = '" + escapeSql(docid) + "' ");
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

        //barcodes
        if ((!newoperation && (docid.length() > 0))) {
            cursorBarCodes = mDataBase.querySQL("SELECT * FROM operations_doc_stockbrcodes WHERE docid = '" + escapeSql(docid) + "' ");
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
     * Runs on the UI thread after the load task, whether or not the load failed. Proceed is
     * enabled when saved lines exist and the document is not locked. The new adapter makes the
     * list read the filled lists for the first time.
     */
    private void initStockData_FinishStage() {

        sVisibleInitStockDataFlag = false;
        
        if(!(!newoperation && (docworkstate == 1)) ) {
            if(proceededstock.size() > 0) findViewById(R.id.btProceed).setEnabled(true);
        }
            
        stockListView.setAdapter(new stockAdapter(this));
        
        setSummaryInfo();
        
    }
    
    /**
     * The saving dialog appears from the task's onPreExecute; the flag keeps a repeated confirm
     * from starting a second save while one runs.
     */
    private void saveStockData_StartStage() {
        sVisibleSaveStockDataFlag = true;
        if(!sStartSaveStockDataFlag) (new SaveStockData()).execute();
    }

    /**
     * Runs on the background thread and rewrites the whole document. It ensures the four tables
     * exist, removes rows stored under an existing docid or assigns a new random id, then inserts
     * one head row and one row for each processed item, file and barcode. Finally it marks the
     * route point processed. An exception stops at the statement that threw and reaches
     * SaveStockData, which reports it and keeps the activity open.
     */
    private void saveStockData_AsyncStage() {
        
        //check possible fake GPS, then correct possible problem with DBMain.sAgentId
        if(SetupPreferencesActivity.getBlockFakeGPS(StockRevisionOperationActivity.this) > 0) DeviceLocationManager.checkFakeGPS(this, false);
        mDataBase.correctAgentInfo();

        String hwid;
        // Date and time are stored as text in year-month-day and 24-hour hour:minute:second form.
        SimpleDateFormat sdf_d = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdf_t = new SimpleDateFormat("HH:mm:ss");
        Date currDate = new Date();
        // Without a known location the head stores 0.0 for both coordinates.
        Location location = DeviceLocationManager.getCurrentLocation();

        mDataBase.execSQL("CREATE TABLE IF NOT EXISTS operations_doc_head (docid TEXT,central_docid TEXT,workstate SMALLINT NOT NULL,oper_id TEXT,oper_code INTEGER,oper_type INTEGER,posid TEXT,docdate DATE DEFAULT (CURRENT_DATE),doctime TIME DEFAULT (CURRENT_TIME),latitude FLOAT,longitude FLOAT,battery_level INTEGER,hwid TEXT,merchid TEXT,routeid TEXT,total FLOAT,vat FLOAT,discount FLOAT,received FLOAT,paytype INTEGER,paymentdate DATE,total2 FLOAT,vat2 FLOAT,discount2 FLOAT,received2 FLOAT,paytype2 INTEGER,paymentdate2 DATE,total3 FLOAT,vat3 FLOAT,discount3 FLOAT,received3 FLOAT,paytype3 INTEGER,paymentdate3 DATE,custrefstr TEXT,notes TEXT,calcvalue FLOAT);");
        mDataBase.execSQL("CREATE TABLE IF NOT EXISTS operations_doc_items (docid TEXT,itemid TEXT,itemcode INTEGER,qty REAL,price FLOAT,priceid TEXT,total FLOAT,vat FLOAT,discount FLOAT,qty2 REAL,price2 FLOAT,priceid2 TEXT,total2 FLOAT,vat2 FLOAT,discount2 FLOAT,qty3 REAL,price3 FLOAT,priceid3 TEXT,total3 FLOAT,vat3 FLOAT,discount3 FLOAT,state INTEGER,date TEXT,time TEXT,note TEXT,numval1 REAL,numval2 REAL,numval3 REAL,numval4 REAL,numval5 REAL,strval1 TEXT,strval2 TEXT,strval3 TEXT,strval4 TEXT,strval5 TEXT,prmcode TEXT,calcvalue FLOAT);");
        mDataBase.execSQL("CREATE TABLE IF NOT EXISTS operations_doc_extfiles (docid TEXT,filename TEXT,workstate SMALLINT NOT NULL);");
        mDataBase.execSQL("CREATE TABLE IF NOT EXISTS operations_doc_stockbrcodes (docid TEXT,stockid TEXT,barcode TEXT,workstate SMALLINT NOT NULL);");
                
        // Editing replaces the document. Deleting every row under the id first means lines whose
        // quantity was set back to zero, and so left proceededstock, do not remain in storage.
        if(!newoperation && (this.docid != null) && (this.docid.length() > 0) ) {
            
            mDataBase.execSQL("DELETE FROM operations_doc_items WHERE docid = '" + escapeSql(this.docid) + "'");
            mDataBase.execSQL("DELETE FROM operations_doc_head WHERE docid = '" + escapeSql(this.docid) + "'");
            mDataBase.execSQL("DELETE FROM operations_doc_extfiles WHERE docid = '" + escapeSql(this.docid) + "'");
            mDataBase.execSQL("DELETE FROM operations_doc_stockbrcodes WHERE docid = '" + escapeSql(this.docid) + "'");
            
        } else {
            
            // The new id stays in the field, so the inserts below and any later save in this
            // activity use it.
            this.docid = UUID.randomUUID().toString();
            
        }

        hwid = (new DeviceID(StockRevisionOperationActivity.this)).getDeviceID();

        // The head row starts with workstate 0 and every money field at zero; payment dates and
        // the customer reference are empty strings, and notes hold the text from the confirm
        // dialog.
        StringBuilder query = new StringBuilder();
        query.append("INSERT INTO ")
             .append("operations_doc_head")
             .append(" (")
             .append("docid,docdate,doctime,latitude,longitude,battery_level,workstate,oper_id,oper_code,oper_type,posid,hwid,merchid,routeid,total,vat,discount,received,paytype,paymentdate,total2,vat2,discount2,received2,paytype2,paymentdate2,total3,vat3,discount3,received3,paytype3,paymentdate3,custrefstr,notes") 
             .append(")")
             .append(" VALUES (").append("'").append(escapeSql(docid)).append("'")
             .append(",").append("'").append(sdf_d.format(currDate)).append("'")
             .append(",").append("'").append(sdf_t.format(currDate)).append("'")
             .append(",").append("").append(location != null ? location.getLatitude() : 0.0).append("")
             .append(",").append("").append(location != null ? location.getLongitude() : 0.0).append("")
             .append(",").append("").append(BatteryInfo.getBatteryLevel(this)).append("")
             .append(",").append("0")
             .append(",").append("'").append(escapeSql(operid)).append("'")
             .append(",").append("").append(opercode).append("")
             .append(",").append("").append(opertype).append("")
             .append(",").append("'").append(escapeSql(posid)).append("'")
             .append(",").append("'").append(escapeSql(hwid)).append("'")
             .append(",").append("'").append(escapeSql(DBMain.sAgentId)).append("'")
             .append(",").append("'").append(escapeSql(routeid)).append("'")
             .append(",").append("").append(0).append("") //total
             .append(",").append("").append(0).append("") //vat
             .append(",").append("").append(0).append("") //discount
             .append(",").append("").append(0).append("") //received
             .append(",").append("").append("0").append("") //paytype
             .append(",").append("'").append("").append("'") //paymentdate
             .append(",").append("").append(0).append("") //total2
             .append(",").append("").append(0).append("") //vat2
             .append(",").append("").append(0).append("") //discount2
             .append(",").append("").append(0).append("") //received2
             .append(",").append("").append("0").append("") //paytype2
             .append(",").append("'").append("").append("'") //paymentdate2
             .append(",").append("").append(0).append("") //total3
             .append(",").append("").append(0).append("") //vat3
             .append(",").append("").append(0).append("") //discount3
             .append(",").append("").append(0).append("") //received3
             .append(",").append("").append("0").append("") //paytype3
             .append(",").append("'").append("").append("'") //paymentdate3
             .append(",").append("'").append("").append("'") //custrefstr
             .append(",").append("'").append(escapeSql(docnote)).append("'")
             .append(")");
        mDataBase.execSQL(query.toString());

        StockObject tmpStock;
        for(int i=0;i<proceededstock.size();i++) {
            tmpStock = proceededstock.get(i);
            
            // Numbers use Java's double-to-string form, so 2.5 is written as 2.5 and 3 as 3.0;
            // text values are quoted with quotes doubled. The remaining columns get zeros and
            // empty strings.
            String s_docid = "'" + escapeSql(docid) + "'";
            String s_itemid = "'" + escapeSql(tmpStock.getId().trim()) + "'";
            String s_itemcode = "'" + escapeSql(tmpStock.getCode().trim()) + "'";
            String s_qty = "" + tmpStock.getTransQty();
            String s_price = "" + tmpStock.getTransPrice();
            String s_priceid = "'" + escapeSql(tmpStock.getTransPriceId()) + "'";
            String s_total = "" + tmpStock.getTransTotal();
            String s_vat = "" + tmpStock.getTransVat();
            String s_discount = "" + tmpStock.getTransDiscount();
            String s_qty2 = "" + tmpStock.getTransQty2();
            String s_price2 = "" + tmpStock.getTransPrice2();
            String s_priceid2 = "'" + escapeSql(tmpStock.getTransPriceId2()) + "'";
            String s_total2 = "" + tmpStock.getTransTotal2();
            String s_vat2 = "" + tmpStock.getTransVat2();
            String s_discount2 = "" + tmpStock.getTransDiscount2();
            String s_qty3 = "" + tmpStock.getTransQty3();
            String s_price3 = "" + tmpStock.getTransPrice3();
            String s_priceid3 = "'" + escapeSql(tmpStock.getTransPriceId3()) + "'";
            String s_total3 = "" + tmpStock.getTransTotal3();
            String s_vat3 = "" + tmpStock.getTransVat3();
            String s_discount3 = "" + tmpStock.getTransDiscount3();
            
            mDataBase.execSQL("INSERT INTO operations_doc_items (docid,itemid,itemcode,qty,price,priceid,total,vat,discount,qty2,price2,priceid2,total2,vat2,discount2,qty3,price3,priceid3,total3,vat3,discount3,state,date,time,note,numval1,numval2,numval3,numval4,numval5,strval1,strval2,strval3,strval4,strval5,prmcode) " +
                          "VALUES (" + s_docid + "," + s_itemid + "," + s_itemcode + "," + s_qty + "," + s_price + "," + s_priceid + "," + s_total + "," + s_vat + "," + s_discount + "," + s_qty2 + "," + s_price2 + "," + s_priceid2 + "," + s_total2 + "," + s_vat2 + "," + s_discount2 + "," + s_qty3 + "," + s_price3 + "," + s_priceid3 + "," + s_total3 + "," + s_vat3 + "," + s_discount3 + ",0,'','','',0,0,0,0,0,'','','','','','')");
        }
        
        ExtFileInfo tmpExtFile;
        for(int i=0;i<extfiles.size();i++) {
            tmpExtFile = extfiles.get(i);
            
            String s_docid = "'" + escapeSql(docid) + "'";
            String s_filename = "'" + escapeSql(tmpExtFile.getFilePath()) + "'";
            String s_workstate = "" + String.valueOf(tmpExtFile.getFileState());
            
            mDataBase.execSQL("INSERT INTO operations_doc_extfiles (docid,filename,workstate) " +
                              "VALUES (" + s_docid + "," + s_filename + "," + s_workstate + ")");            
        }
        
        StockBarCodeInfo tmpStockBarCode;
        for(int i=0;i<stockbarcodes.size();i++) {
            tmpStockBarCode = stockbarcodes.get(i);
            
            String s_docid = "'" + escapeSql(docid) + "'";
            String s_stockid = "'" + escapeSql(tmpStockBarCode.getStockId()) + "'";
            String s_barcode = "'" + escapeSql(tmpStockBarCode.getBarCode()) + "'";
            String s_workstate = "" + String.valueOf(tmpStockBarCode.getState());
            
            mDataBase.execSQL("INSERT INTO operations_doc_stockbrcodes (docid,stockid,barcode,workstate) " +
                              "VALUES (" + s_docid + "," + s_stockid + "," + s_barcode + "," + s_workstate + ")");            
        }
        
        // The route point is marked processed only when a route id was given.
        if(routeid.length() > 0) {
            mDataBase.execSQL("UPDATE dayroute_poses SET processed = 1 WHERE routeid = '" + escapeSql(routeid) + "'  AND posid = '" + escapeSql(posid) + "' ");
        }        
        
    }
    
    /**
     * Called after the background save only if it did not throw. An error is shown through log()
     * and the activity stays open.
     */
    private void saveStockData_FinishStage() {
        
        sVisibleSaveStockDataFlag = false; 
        
        // RESULT_OK tells the caller that the document was written; no data is returned.
        setResult(Activity.RESULT_OK, null);        
        finish();
        
    }    
    
    /**
     * Shows the message and error text as an alert on the UI thread. Nothing is shown for a null
     * error or once the activity is destroyed, since a destroyed activity can no longer host a
     * dialog.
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
     * Doubles single quotes so the value can be placed inside an SQL string literal
     */
    private static String escapeSql(String value) {
        // For example, it's becomes it''s, which SQL reads back as a single quote; null is
        // returned as null.
        return value == null ? null : value.replace("'", "''");
    }
    
    /**
     * Items never have children. For a category, it scans all of fullstock for an entry whose
     * parent equals the category id and stops at the first match.
     */
    private boolean haveChild(StockObject stock) {
        boolean ret = false;
        if(stock.getObjectType() == 1) return ret;
        for(int i=0;i<fullstock.size();i++) {
            if(fullstock.get(i).getParent().equals(stock.getId())) {
                ret = true;
                break;
            }
        }
        return ret;
    }
    
    /**
     * Applies a changed item to all three lists, then refreshes the list and the sums. It returns
     * at once unless docworkstate is 0. The item is removed from proceededstock by id and re-added
     * only if one of its quantities is positive, so quantity 0 drops it and a new quantity never
     * duplicates it.
     */
    private void processStock(StockObject stock) {
        
        //only documents in state 0 can be changed
        if(docworkstate != 0) return;
        
        int i;
        
        for(i=0;i<proceededstock.size();i++) {
            if(proceededstock.get(i).getId().equals(stock.getId())) {
                proceededstock.remove(i);
                break;
            }
        }
         
        if(stock.getTransQty() > 0 || stock.getTransQty2() > 0 || stock.getTransQty3() > 0) proceededstock.add(stock);
        
        findViewById(R.id.btProceed).setEnabled(true);

        // Replacing by id keeps both lists pointing at the passed object; when it is already the
        // same instance, as for rows taken from these lists, the set changes nothing.
        for(i=0;i<displayedstock.size();i++) {
            if(displayedstock.get(i).getId().equals(stock.getId())) {
                displayedstock.set(i, stock);
                break;
            }
        }
        
        for(i=0;i<fullstock.size();i++) {
            if(fullstock.get(i).getId().equals(stock.getId())) {
                fullstock.set(i, stock);
                break;
            }
        }
        
        ((BaseAdapter)stockListView.getAdapter()).notifyDataSetChanged();
        
        setSummaryInfo();
        
    }
    
    /**
     * Linear search by id; the adapter uses it to choose the highlighted row layout.
     */
    private boolean isProcessed(StockObject stock) {
        boolean ret = false;
        for(int i=0;i<proceededstock.size();i++) {
            if(proceededstock.get(i).getId().equals(stock.getId())) {
                ret = true;
                break;
            }
        }
        return ret;
    }
    
    /**
     * The note field is filled with the current note. Save copies the edited text back before
     * saving, and the negative button only closes the dialog.
     */
    private void ConfirmDialog() {
        
        //check possible fake GPS
        if(SetupPreferencesActivity.getBlockFakeGPS(StockRevisionOperationActivity.this) > 0) DeviceLocationManager.checkFakeGPS(this, false);
        
        AlertDialog dialog;
        
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.operation_confirm, null);
        
        ((EditText)layout.findViewById(R.id.doc_note)).setText(docnote);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setCancelable(true);
        
        builder.setPositiveButton(getString(R.string.lb_save), new StockRevisionOperationActivity.ConfirmOkOnClickListener(this));
        builder.setNegativeButton(getString(R.string.lb_cust_cancel), new StockRevisionOperationActivity.ConfirmCancelOnClickListener(this));
        dialog = builder.create();
        if(dialog != null) dialog.show();                
        
    }    
    
    private class ConfirmOkOnClickListener implements DialogInterface.OnClickListener {
        private Context context = null;
    
        public ConfirmOkOnClickListener(Context context) {
            this.context = context;
        }
    
        public void onClick(DialogInterface dialog, int which) {
            // The note view lives inside the dialog's custom layout, so it is looked up through
            // the dialog.
            docnote = ((EditText)((Dialog)dialog).findViewById(R.id.doc_note)).getText().toString();
            saveStockData_StartStage();  
        }
    }
    
    private class ConfirmCancelOnClickListener implements DialogInterface.OnClickListener {
        private Context context = null;
    
        public ConfirmCancelOnClickListener(Context context) {
            this.context = context;
        }
    
        @SuppressWarnings("unused")
        public void onClick(DialogInterface dialog, int whichButton) {
            
        }
    }  
    
    /**
     * Hands the current file list and the lock state to the photo screen; its result comes back in
     * onActivityResult under MSG_EXT_PHOTO.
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
     * The managed dialog mechanism calls this once per id and reuses the dialog until removeDialog
     * discards it. Both progress dialogs are indeterminate and cannot be dismissed by the user.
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
        case DIALOG_ENTER_NUMBER_ID:
            dialog = dlgEnterNumber.onCreateDialog();
            break;
        }        
        
        return dialog;
    }
    
    /**
     * Runs before every showing of the reused quantity dialog, seeding it with the tapped item's
     * description and current quantity. The last argument is 1 for items that allow fractional
     * quantities and 0 otherwise, matching the rounding applied on OK.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        StockObject stock;
        
        switch(id) {
        case DIALOG_ENTER_NUMBER_ID:
            if(dlgEnterNumber.getOperation() == MSG_STOCK_QTY) {
                stock = (StockObject)dlgEnterNumber.getTag();
                if(stock != null) {
                    if(stock.getUnits().equals("1") || stock.getUnits().equals("2") || (stock.getUnits().equals("4") && stock.getType().equals("0")) ) {
                        dlgEnterNumber.initValues(getString(R.string.lb_stock_qty) + " " + stock.getDesc(), stock.getTransQty(), 1);
                    } else {
                        dlgEnterNumber.initValues(getString(R.string.lb_stock_qty) + " " + stock.getDesc(), stock.getTransQty(), 0);
                    }
                }
            }
            break;            
        }       
    }    
    
    private class EnterNumberOkOnClickListener implements DialogInterface.OnClickListener {
        private Context context = null;
        
        public EnterNumberOkOnClickListener(Context context) {
            this.context = context;
        }
    
        @Override
        public void onClick(DialogInterface dialog, int which) {
            StockObject stock;
            double enteredQty;
            // For example, 2.5 entered for a units "1" item is kept at three decimals, while for
            // an item outside that rule it is rounded to a whole number before being stored.
            if(dlgEnterNumber.getOperation() == MSG_STOCK_QTY) {
                stock = (StockObject)dlgEnterNumber.getTag();
                if(stock != null) {
                    enteredQty = dlgEnterNumber.getNumber();
                    if(stock.getUnits().equals("1") || stock.getUnits().equals("2") || (stock.getUnits().equals("4") && stock.getType().equals("0")) ) {
                        enteredQty = NumberRound.doubleRound(enteredQty, 3);
                    } else {
                        enteredQty = NumberRound.doubleRound(enteredQty, 0);
                    }                    
                    stock.setTransQty(enteredQty);
                    stock.setTransTotal(0);
                    stock.setTransVat(0);
                    processStock(stock);
                    
                }
            }
        }
    }      
        
    private class EnterNumberCancelOnClickListener implements DialogInterface.OnClickListener {
        private Context context = null;
        
        public EnterNumberCancelOnClickListener(Context context) {
            this.context = context;
        }
    
        @SuppressWarnings("unused")
        public void onClick(DialogInterface dialog, int whichButton) {
            
        }
    }   
    
    /**
     * Only items with a positive transaction total add their total and vat; other slots keep the
     * array default of zero. Quantity changes reset total and vat to zero, so only amounts loaded
     * from a saved document are summed. The sums are rounded to two decimals by NumberRound into
     * oper_total and oper_vat.
     */
    private void setSummaryInfo() {
        
        StockObject tmpStockObj;
        
        double[] transtotal = new double[proceededstock.size()];
        double[] transvat = new double[proceededstock.size()];
        
        StringBuffer sbTotal = new StringBuffer();
        
        for (int i = 0; i < proceededstock.size(); i++) {
            
            tmpStockObj = proceededstock.get(i);
            
            if(tmpStockObj == null) continue;
            
            if(tmpStockObj.getTransTotal() > 0) {  
                transtotal[i] = tmpStockObj.getTransTotal();
                transvat[i] = tmpStockObj.getTransVat();
            }
            
        }
        
        //final calculation of total and vat    
        oper_total = NumberRound.doubleAdditionRound(transtotal, 2);
        oper_vat = NumberRound.doubleAdditionRound(transvat, 2);
        sbTotal.append(this.getString(R.string.lb_oper_summary_title)).append(" ").append(String.format("%.2f", oper_total)).append(" ");
        sbTotal.append(this.getString(R.string.lb_oper_summary_title_vat)).append(" ").append(String.format("%.2f", oper_vat)).append("; ");
    }    
    
    /**
     * Recomputes visibility for every category: a category is shown when the filter leaves at
     * least one item under it. The recursive count sets each item's own visibility along the way.
     */
    private void setItemVisibility() {
        
        StockObject tmp;
        
        for(int i=0;i<fullstock.size();i++) {
            tmp = fullstock.get(i);
            if(tmp.getObjectType() == 0) {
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
     * Counts items under the category id that match the filter, descending into nested categories
     * with their own collapsed state. A matching item is visible unless its category is collapsed;
     * a non-matching item is always hidden. Example: filter "tea" on a collapsed category holding
     * "Green Tea" and "Coffee" returns 1, so the category stays shown while both items are hidden.
     */
    private int filterItemByCriteria_inCategory(String id, boolean statein) {
        
        int ret = 0;
        
        StockObject tmp;
        boolean filtered;
        for(int i=0;i<fullstock.size();i++) {
            tmp = fullstock.get(i);
            if(tmp.getParent().equals(id)) {
                if(tmp.getObjectType() == 0) {
                    ret += filterItemByCriteria_inCategory(tmp.getId(), tmp.isCollapsed());
                } else {
                    filtered = false;
                    if(mCurTextFilter.length() > 0) {
                        // Descriptions are lowercased and the watcher lowercases the filter, so
                        // typing "TEA" matches "Green Tea".
                        if(tmp.getDesc().toLowerCase().contains(mCurTextFilter)) {
                            filtered = true;
                        }
                    } else {
                        filtered = true;
                    }
                    
                    if(filtered) {
                        ret ++;
                        if(statein) {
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
        return ret;
    }    
    
    /**
     * Rebuilds displayedstock from the visibility flags, in fullstock order, and tells the list to
     * redraw.
     */
    private void updateDisplayedValues() {
        
        displayedstock.clear();
        for(int i=0;i<fullstock.size();i++) {
            if(fullstock.get(i).isVisible()) {
                displayedstock.add(fullstock.get(i));
            }
        }
        
        ((BaseAdapter)stockListView.getAdapter()).notifyDataSetChanged();
        
    }
    
    /**
     * If any category is expanded, every category collapses; only when all are collapsed do they
     * all expand. Example: with three categories and one open, all three close, and a second press
     * opens all three.
     */
    private void MinMaxGroups() {
        
        boolean statefull = false;
        StockObject tmp;
        for(int i=0;i<fullstock.size();i++) {
            tmp = fullstock.get(i);
            if(tmp.getObjectType() == 0) {
                if(tmp.isCollapsed() == false) {
                    statefull = true;
                }
            }            
        }
            
        for(int i=0;i<fullstock.size();i++) {
            tmp = fullstock.get(i);
            if(tmp.getObjectType() == 0) {
                tmp.setCollapsed(statefull);
            }
        } 
        
        setItemVisibility();
        updateDisplayedValues();
        
    }
    
    /**
     * Linear search over categories and items alike; returns null when no entry has the id.
     */
    private StockObject getStockById(String stockId) {
        
        StockObject ret = null;
        StockObject tmp;
        
        for (int i = 0;i < fullstock.size();i++) {
            tmp = fullstock.get(i);
            if(tmp.getId().equals(stockId)) {
                ret = tmp;
                break;   
            }            
        }
        
        return ret;
    }
    
    /**
     * Starts the zxing scanner; its result comes back in onActivityResult under
     * IntentIntegrator.REQUEST_CODE and becomes the search text.
     */
    public void startBarCodeScanner() {
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.initiateScan();
    }    
    
    /**
     * Opens the per-item barcode screen with the full barcode list, the lock state and the item's
     * id and description; the result comes back under MSG_BAR_CODE.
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
    
    private class SaveStockData extends AsyncTask<String, String, Void> {
        /**
         * Records an exception from the background stage, so onPostExecute keeps the activity open
         * instead of finishing.
         */
        private boolean failed = false;
        
        protected Void doInBackground(String... params) {
            
            try {
                
                saveStockData_AsyncStage();
            
            } catch (Exception e) {
                
                failed = true;
                // publishProgress carries the message and error text to the UI thread, where log()
                // can show them in an alert.
                publishProgress(getString(R.string.err_SaveOperationDataUnknownException), e.toString());
                
            }
            return null;
        }        
        
        protected void onProgressUpdate(String... progress) {
            log(progress[0], progress[1]);
            
            
        }        
        
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before the background work starts, so the guard in
            // saveStockData_StartStage sees it.
            sStartSaveStockDataFlag = true; 
            if(sVisibleSaveStockDataFlag)  showDialog(DIALOG_DATASAVING_KEY);
        }     
        
        @SuppressWarnings("unused")
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            
            sStartSaveStockDataFlag = false;
            
            // After destruction, the database is closed here and no UI work is attempted.
            if(closeDBIfDestroyed()) return;
            
            if(sVisibleSaveStockDataFlag)  removeDialog(DIALOG_DATASAVING_KEY);
            
            if(!failed) saveStockData_FinishStage();
            
        }
    }
    
    /**
     * Exceptions are reported through publishProgress, and the finish stage runs unless the
     * activity has been destroyed.
     */
    private class InitStockData extends AsyncTask<String, String, Void> {
        
        protected Void doInBackground(String... params) {
            
            try {
                
                initStockData_AsyncStage();
            
            } catch (Exception e) {
                
                // Clearing the lists makes the finish stage attach an adapter that shows only the
                // empty placeholder row.
                fullstock.clear();
                displayedstock.clear();
                proceededstock.clear();
                publishProgress(getString(R.string.err_InitOperationDataUnknownException), e.toString());
                
            }
            return null;
        }          
        
        protected void onProgressUpdate(String... progress) {
            log(progress[0], progress[1]);
            
            
        }        
        
        protected void onPreExecute() {
            super.onPreExecute();
            sStartInitStockDataFlag = true;
            if(sVisibleInitStockDataFlag)  showDialog(DIALOG_DATALOADING_KEY);
        }       
        
        @SuppressWarnings("unused")
        protected void onPostExecute(Void result) {
            
            super.onPostExecute(result);
            
            sStartInitStockDataFlag = false;
            
            if(closeDBIfDestroyed()) return;
            
            if(sVisibleInitStockDataFlag) removeDialog(DIALOG_DATALOADING_KEY);

            // Runs even after a failed load, so the list and buttons are always set up.
            initStockData_FinishStage();
            
        }        
    }
    
    private class StockListOnItemClickListener implements OnItemClickListener {
        
        private Context parentContext = null;
        StockListOnItemClickListener(Context ctx) {
            parentContext = ctx;
        } 
        
        /**
         * The position check ignores taps on the placeholder row, which appears only while loading
         * or when nothing is visible. Category rows toggle. Item rows open the barcode screen when
         * the order-by-barcode preference is above zero, and otherwise the quantity dialog with
         * the item attached as its tag.
         */
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            
            if(position < displayedstock.size()) {
                if(displayedstock.get(position).getObjectType() == 0) {
                    processGroupClick(parent, view, position, id);
                    return;
                } 
                
                if(SetupPreferencesActivity.getOrderQtyByBarCode(parentContext) > 0) {
                    //enter barcodes
                    StartScanBarcode(displayedstock.get(position));
                } else {
                    //enter qty
                    dlgEnterNumber.setTag(displayedstock.get(position));
                    // The operation code must be set before showDialog, because onPrepareDialog
                    // and the OK listener act only on MSG_STOCK_QTY.
                    dlgEnterNumber.setOperation(MSG_STOCK_QTY);
                    showDialog(DIALOG_ENTER_NUMBER_ID);  
                }
                
            }
            
        }

        /**
         * Flips the collapsed flag of the tapped category, found by id in fullstock, then
         * recomputes visibility and the displayed list.
         */
        private void processGroupClick(AdapterView<?> parent, View view, int position, long id) {

            String categoryid = displayedstock.get(position).getId();
            boolean compressState = displayedstock.get(position).isCollapsed();
            for(int i=0;i<fullstock.size();i++) {
                if(fullstock.get(i).getId().equals(categoryid)) {
                    fullstock.get(i).setCollapsed(!compressState);
                    break;
                }
            }
            
            setItemVisibility();
            updateDisplayedValues();
            
        }        
        
    }
    
    /**
     * Renders displayedstock with three row layouts: plain item, highlighted item for processed
     * lines, and category. A recycled view is reused only when its id matches the wanted layout,
     * which relies on each layout's root carrying that id.
     */
    private class stockAdapter extends BaseAdapter {
        
        private LayoutInflater mInflater;
        private Context mContext;
        
        public stockAdapter(Context ctx) {
            mContext = ctx;
            mInflater = LayoutInflater.from(ctx);
        }     
        
        public int getCount() {
            // While loading, or when nothing is visible, it reports one row, which getView draws
            // as the empty-data placeholder.
            return (sStartInitStockDataFlag || (displayedstock.size() == 0)) ? 1 : displayedstock.size();
        }

        public Object getItem(int position) {
            return displayedstock.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            try {
                
                if(!sStartInitStockDataFlag && (position < displayedstock.size())) {
                    StockObject stock = displayedstock.get(position); 
                    
                    //operation data 
                    if(stock != null) {
                        if(stock.getObjectType() == 1) {
                            if (convertView == null) {
                                // Processed items get the highlighted layout, so lines with
                                // entered quantities stand out.
                                if(!isProcessed(stock)) {
                                    convertView = mInflater.inflate(R.layout.stock_operation_result, null);
                                } else {
                                    convertView = mInflater.inflate(R.layout.stock_operation_result_highlited, null);
                                }
                            } else {
                                if(isProcessed(stock)) {
                                    if(convertView.getId() != R.id.stock_operation_result_highlited) {
                                        convertView = mInflater.inflate(R.layout.stock_operation_result_highlited, null);
                                    }
                                } else {                     
                                    if(convertView.getId() != R.id.stock_operation_result) {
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

                            // Fractional-unit items show three decimals, for example 2.5 as 2.500;
                            // other items show no decimals.
                            if(stock.getUnits().equals("1") || stock.getUnits().equals("2") || (stock.getUnits().equals("4") && stock.getType().equals("0")) ) {
                                ((TextView)convertView.findViewById(R.id.trans_qty)).setText(String.format("%.3f", stock.getTransQty()));
                            } else {
                                ((TextView)convertView.findViewById(R.id.trans_qty)).setText(String.format("%.0f", stock.getTransQty()));
                            }
                            
                        } else if(stock.getObjectType() == 0) {
                            
                            if (convertView == null) {
                                convertView = mInflater.inflate(R.layout.stock_operation_category_result, null);
                            } else {
                                if(convertView.getId() != R.id.stock_operation_category_result) {
                                    convertView = mInflater.inflate(R.layout.stock_operation_category_result, null);
                                }
                            }
                            
                            ((TextView)convertView.findViewById(R.id.info_desc)).setText(stock.getDesc());
                            // Collapsed categories show the maximize icon and expanded ones the
                            // minimize icon, so the icon names the action a tap performs.
                            if(stock.isCollapsed()) {
                                ((ImageView)convertView.findViewById(R.id.stateImage)).setImageResource(R.drawable.expander_ic_maximized);
                            } else {
                                ((ImageView)convertView.findViewById(R.id.stateImage)).setImageResource(R.drawable.expander_ic_minimized);
                            }
                        }
                    }
                    
                } else {
                    // Placeholder row: centred empty-data text, with the divider and quantity area
                    // hidden.
                    if (convertView == null) {
                        convertView = mInflater.inflate(R.layout.stock_operation_result, null);
                    } else {
                        if(convertView.getId() != R.id.stock_operation_result) {
                            convertView = mInflater.inflate(R.layout.stock_operation_result, null);
                        }
                    }                    
                    
                    ((TextView)convertView.findViewById(R.id.info_desc)).setGravity(Gravity.CENTER_HORIZONTAL);
                    ((TextView)convertView.findViewById(R.id.info_desc)).setText(getString(R.string.lb_empty_data));
                    ((LinearLayout)convertView.findViewById(R.id.stock_operation_result_divider)).setVisibility(View.GONE);
                    ((LinearLayout)convertView.findViewById(R.id.stock_operation_result_trans)).setVisibility(View.GONE);
                }
                
            } catch(Exception excpFillTemplate) {
                                
                // Any exception while filling a row falls back to the placeholder layout, so one
                // bad row does not break the list.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.stock_operation_result, null);
                } else {
                    if(convertView.getId() != R.id.stock_operation_result) {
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
    
    private class TransValuesOnClickListener implements OnClickListener {
        
        private Context parentContext = null;
        TransValuesOnClickListener(Context ctx) {
            parentContext = ctx;
        }         
        
        /**
         * Makes the same choice as tapping the row: the barcode screen when the preference is
         * above zero, otherwise the quantity dialog.
         */
        public void onClick(View v) {
            if(v.getId() == R.id.stock_operation_result_trans) {
                
                if(SetupPreferencesActivity.getOrderQtyByBarCode(parentContext) > 0) {
                    //enter barcodes
                    StartScanBarcode(((StockObject)v.getTag()));
                } else {
                    //enter qty
                    dlgEnterNumber.setTag((StockObject)v.getTag());
                    dlgEnterNumber.setOperation(MSG_STOCK_QTY);
                    showDialog(DIALOG_ENTER_NUMBER_ID);  
                }
                
            }
        }
    }    
    
    /**
     * Attached to the Yes button of the cancel prompt, so confirming discards the input and
     * finishes.
     */
    private final class SaveOnClickListener implements DialogInterface.OnClickListener {
        public SaveOnClickListener() {
        }

        @SuppressWarnings("unused")
        public void onClick(DialogInterface dialog, int whichButton) {
            cancelStockData();
        }
    }
    
    /**
     * Attached to the No button; the prompt closes and the user stays in the activity.
     */
    private final class CancelOnClickListener implements DialogInterface.OnClickListener {
        public CancelOnClickListener() {
        }

        @SuppressWarnings("unused")
        public void onClick(DialogInterface dialog, int whichButton) {

        }
    }    
       
    
    private class searchTextWatcher implements TextWatcher {
        
        
        public searchTextWatcher() {
        }
        
        public void afterTextChanged(Editable s) {
            
        }

        @SuppressWarnings("unused")
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            
        }

        @SuppressWarnings("unused")
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Lowercases the text so it matches the lowercased descriptions; each keystroke
            // filters again and rebuilds the displayed list.
            mCurTextFilter = s.toString().toLowerCase();
            setItemVisibility();
            updateDisplayedValues();
        }       
        
    }    
    
}
