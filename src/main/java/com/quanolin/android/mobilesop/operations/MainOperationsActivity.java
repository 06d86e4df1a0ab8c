/*
 * Lists the documents of one object, passed in through the intent, and lets the user create a new
 * document or open an existing one in a separate activity chosen by operation type. onCreate opens
 * the database and loads the operation types once into mDocTypesCur, which feeds the create dialog
 * and the edit lookups, and into a spinner list that starts with an "all" entry. Choosing a
 * spinner entry, or a child activity returning RESULT_OK, starts a three-stage reload: StartStage
 * closes the old cursor and launches the AsyncTask, AsyncStage runs the query on the worker
 * thread, and FinishStage refreshes the list adapter. While sStartInitCustomersDocsFlag is set,
 * the adapter shows one placeholder row, new reload requests are queued, and closing the database
 * on destroy waits until the load ends. The back key reports RESULT_OK to the caller only if some
 * child activity reported a change.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanolin.android.mobilesop.R;
import com.quanolin.android.mobilesop.db.DBMain;
import com.quanolin.android.mobilesop.db.SpinnerDB;
import com.quanolin.android.mobilesop.utils.AppLocale;

import java.util.ArrayList;

/** 
 * Список возможных операций над объектом. 
 * В ходе работы получает параметры и возвращает флаг изменения состояния данных ( Activity.RESULT_OK || !Activity.RESULT_OK ).
 */

public class MainOperationsActivity extends Activity implements OnClickListener {
	
    /**
     * Dialog ids for the managed-dialog calls (showDialog, removeDialog, dismissDialog);
     * onCreateDialog switches on them and returns null for any other id.
     */
    private static final int DIALOG_DATALOADING_KEY = 0;	// Ключ для диалогового окна ожидания
    private static final int OPERATION_TYPES_LIST_DIALOG_ID = 1;	// Ключ для диалогового окна со списком типов операций 
    
    /**
     * Request codes for startActivityForResult, matched in onActivityResult. Their values equal
     * the "type" numbers used by the dispatch chains (1 to 7 and 9), so a row of type 4 starts the
     * order form with request code 4; any other type value starts nothing.
     */
    private static final int MSG_OPERATION_MERCH = 1;	// Код для перехода на форму мерчандайзинга 
    private static final int MSG_OPERATION_FAILURE = 2;	// Код для перехода на форму отчета по сбоям и отказам 
    private static final int MSG_OPERATION_LOCATION = 3;	// Код для перехода на форму отчета о принадлежности 
    private static final int MSG_OPERATION_ORDER = 4;	// Код для перехода на оформление заказа 
    private static final int MSG_OPERATION_PAYMENT = 5;	// Код для перехода на оформление платежа 
    private static final int MSG_OPERATION_STOCK_SHIPPING = 6;	// Код для перехода на операцию "Поступление товара" 
    private static final int MSG_OPERATION_STOCK_REVISION = 7;	// Код для перехода на операцию "Ревизия товаров" 
    private static final int MSG_OPERATION_SALE = 9;	// Код для перехода на оформление реализации 
    
	/**
	 * The three title views live in the custom title layout set in onCreate; the side views are
	 * cleared and only the centre shows text.
	 */
	private TextView centerTitleText = null;	// Шапка страницы. По центру.  
	
	private TextView leftTitleText = null;	// Шапка страницы. Слева.  
	
	private TextView rightTitleText = null;	// Шапка страницы. Справа.  
	
	/**
	 * Opened in onCreate before any query and closed only in closeDBIfIdle, which may run after
	 * onDestroy if a load is still in progress.
	 */
	private DBMain mDataBase = null;	// Объект базы данных 
	
	private Spinner sDocTypes = null;	// Спинер с фильтром по типам документов 
 	
	/**
	 * Operation types with a non-zero type, read once in onCreate and kept open for the activity's
	 * life. Its row positions equal the positions in the create dialog, and the edit methods move
	 * it while searching for a matching code, so its current row changes as a side effect.
	 */
	private Cursor mDocTypesCur = null;	// Список типов документов 
 	
	/**
	 * Spinner entries. Index 0 is the "all" entry with an empty id, so spinner index n matches
	 * cursor row n-1; the create dialog uses cursor positions directly instead.
	 */
	private ArrayList<SpinnerDB> docTypes = new ArrayList<SpinnerDB>();	// Список типов документов для фильтра 
	
	private ListView docsListView = null;	// Список документов 
	
	/**
	 * Code of the selected operation type, appended to both WHERE clauses of the document query;
	 * when its length is 0 no type filter is added.
	 */
	private String mCurSearchQuery = "";	// Строка запроса при выборке документов 
	
	/**
	 * Documents for the current object and filter. It is set to null in StartStage and replaced on
	 * the worker thread, so the adapter reads it only when no load is running.
	 */
	private Cursor mDocsCur = null;	// Список документов 
	
	/**
	 * Set in onDestroy. closeDBIfIdle, onPostExecute and log check it so that no cursor is closed
	 * too early and no UI work is done after destruction.
	 */
	private boolean mDestroyed = false;
	// Set when a list load is requested while another one is still running
	private boolean sPendingInitCustomersDocsFlag = false;
	/**
	 * Set in onPreExecute and cleared in onPostExecute, both on the main thread, so the adapter,
	 * the click handler and StartStage all see a single consistent value.
	 */
	private boolean sStartInitCustomersDocsFlag = false;	// Флаг инициализации списка документов. Если true - список документов еще обновляется, результат не достоверен 
	
	/**
	 * Stored by StartStage so that onPreExecute, onPostExecute and a queued follow-up reload all
	 * use the value of the request that started the load.
	 */
	private boolean sVisibleInitCustomersDocsFlag = true;	// Флаг вывода сообщения о начале/завершении инициализации списка документов 
	
	/**
	 * posid, postitle and routeid come from the starting intent and are forwarded unchanged to
	 * every child activity; posid also limits the document query.
	 */
	private String posid = "";	// ID объекта, по которому выполняются действия 
	
	private String postitle = "";	// Представление объекта, по которому выполняются действия
	
	private String routeid = "";	// Текущий маршрут
	
	/**
	 * Becomes true once any child activity returns RESULT_OK and is never reset; onKeyDown turns
	 * it into this activity's own result.
	 */
	private boolean dataChanged = false;	// Флаг внесения изменений в данные
	
	/** Вызывается при создании Activity */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView, and setFeatureInt must
        // follow it, otherwise the platform rejects the request.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.main_operations);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_operations_title);
        
		// These ids belong to main_operations_title, so the lookups only work after setFeatureInt
		// has installed that layout.
		centerTitleText = (TextView)findViewById(R.id.title_center);
		leftTitleText = (TextView)findViewById(R.id.title_left);
		rightTitleText = (TextView)findViewById(R.id.title_right);
		
		centerTitleText.setText(getString(R.string.titleMainOperations));
		leftTitleText.setText("");
		rightTitleText.setText("");
		
		// Нажатие на кнопку "Новый документ"
    	findViewById(R.id.btDocAdd).setOnClickListener(this);	

    	// Выпадающий список фильтр по типу документов
    	sDocTypes = (Spinner)findViewById(R.id.spDocTypes);
    	
        // Список документов
        docsListView = (ListView)findViewById(R.id.doc_list);
        
        // Обработчик нажатий на документ
        docsListView.setOnItemClickListener(new DocsListOnItemClickListener(this));
        
        // Адаптер списка документов 
        docsListView.setAdapter(new DocsAdapter(this));
        
        // Объект базы данных
        mDataBase = new DBMain(this);        
        // The database must be open before the operation types query below.
        mDataBase.openDB();
        
		// Инициализация списка операций над объектом с добавлением значения "Все"
    	docTypes.add(new SpinnerDB("", getString(R.string.lb_all_doctypes)));
    	
        // Rows with type 0 are excluded, and the order by type then code fixes the row positions
        // used by the create dialog. Later code reads the columns by name (code, name, id, type),
        // so the SELECT list must keep those names.
        mDocTypesCur = mDataBase.querySQL("SELECT code, name, id, type FROM operation_types WHERE type <> 0 ORDER BY type, code");
        // With an empty table the spinner holds only the "all" entry, and the create dialog shows
        // no rows.
        if (mDocTypesCur.moveToFirst())
        {
            do
            {
                // Column 0 (code) becomes the spinner entry id and later the filter value; column
                // 1 (name) is the shown text.
                docTypes.add(new SpinnerDB(mDocTypesCur.getString(0),mDocTypesCur.getString(1)));
            }
            while(mDocTypesCur.moveToNext());
    	}

    	// docTypes is already complete here, so the adapter needs no later notify.
    	ArrayAdapter<SpinnerDB> adapter = new ArrayAdapter<SpinnerDB>(this, android.R.layout.simple_spinner_item, docTypes);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    sDocTypes.setAdapter(adapter);
	    // onCreate itself starts no document load; the list is first filled through
	    // initCustomersDocList_StartStage, which this listener and onActivityResult call.
	    sDocTypes.setOnItemSelectedListener(new DocTypesSpinnerOnItemSelectedListener(this));        

        // Извлекаем параметры из контекста
    	Intent data = getIntent();    	
    	// getStringExtra returns null when the extra is missing, so routeid, posid and postitle
    	// may be null; AsyncStage handles a null posid separately.
    	routeid = data.getStringExtra("routeid");    	

    	posid = data.getStringExtra("posid");    	
    	// postitle is shown in the body header; the title bar keeps only the fixed centre text.
    	postitle = data.getStringExtra("postitle");    	
    	((TextView)findViewById(R.id.customer_title)).setText(postitle);

	}
	
	/** Вызывается после каждого перезапуска Activity */
    @Override
    protected void onStart() {
        // Nothing beyond the superclass; data is loaded through the spinner and result callbacks,
        // not on start.
        super.onStart();
    }

    /** Вызывается когда Activity становится доступной пользователю  */
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Runs each time the activity returns to the foreground, not only on creation.
    	AppLocale.checkLocale(this);    	
    }

    /** Вызывается при завершении работы Activity */
    @Override
    protected void onDestroy() {
    	// Set before closeDBIfIdle so that its first guard passes.
    	mDestroyed = true;
    	// If a load is still running, this returns without closing anything, and onPostExecute
    	// repeats the call once the task ends.
    	closeDBIfIdle();
    	super.onDestroy();        	
    }

    /**
     * Releases both cursors and the database, but only after destruction and with no load in
     * progress. It is called from onDestroy and from onPostExecute, so whichever of the two
     * happens last does the closing, and the worker never queries a closed database.
     */
    private void closeDBIfIdle() {
    	// Returns when the activity is alive or a load is running; both conditions must be false
    	// to close.
    	if (!mDestroyed || sStartInitCustomersDocsFlag) return;
    	 // Закрываем курсоры	    	
    	if (mDocTypesCur != null)
    	{
    		// The operation types cursor is closed only here, so it stays usable by the dialog and
    		// edit methods for the whole activity life.
    		mDocTypesCur.close();
    	}
    	
    	// mDocsCur can be null if StartStage cleared it and no query has replaced it yet.
    	if (mDocsCur != null)
    	{
    		mDocsCur.close();
    	}
    	
    	// Закрываем БД
    	if (mDataBase != null)
    	{
	        // Closed after the cursors that came from it.
	        mDataBase.closeDB();
    	}
    }
    
    /** Нажатие на кнопки пользвателем */ 
    public void onClick(View v)
    {
    	// Добавление нового документа
    	if (v.getId() == R.id.btDocAdd)
        {    		
	        // Список типов документов для создания нового
    		showDialog(OPERATION_TYPES_LIST_DIALOG_ID);		    		    		
        }
    }

	/** Нажатие на кнопки устойства */ 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Records whether the back key was handled here; unhandled keys go to the superclass.
		boolean res = false;
	    // Only the first press is handled; auto-repeat events from a held key have repeatCount
	    // above 0 and are passed on.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {

			// The caller receives RESULT_OK only if some child activity reported a change, so it
			// can decide whether to reload its own data.
			if (dataChanged)
			{
				setResult(Activity.RESULT_OK, null);				
			}
			else
			{			
				setResult(Activity.RESULT_CANCELED, null);
			}
			// finish is called after setResult so the result reaches the caller.
			finish();
			res = true;
	    }
	    
	    // Any other key, or a repeated back event, keeps the default handling.
	    if (res == false)
	    {
	    	res = super.onKeyDown(keyCode, event);
	    }
        
	    // true means the event was consumed.
	    return res;
	}

	/** Отработка полученных результатов */ 
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{ 
		// Возврат из формы мерчандайзинга
		if (requestCode == MSG_OPERATION_MERCH)
		{
			// Every branch does the same thing: only RESULT_OK marks the data as changed and
			// reloads; a cancelled child leaves both the flag and the list as they are.
			if (resultCode == Activity.RESULT_OK)
			{
				dataChanged = true;
				// The reload shows the loading dialog; if a load is already running, StartStage
				// queues this request instead of starting a second task.
				initCustomersDocList_StartStage(true);
			}
		}		
		// Возврат из формы отчета по сбоям и отказам
		else if (requestCode == MSG_OPERATION_FAILURE)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				dataChanged = true;
				initCustomersDocList_StartStage(true);
			}
		}		
		// Возврат из формы отчета о принадлежности
		else if (requestCode == MSG_OPERATION_LOCATION)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				dataChanged = true;
				initCustomersDocList_StartStage(true);
			}
		}		
		// Возврат из формы оформления заказа
		else if (requestCode == MSG_OPERATION_ORDER)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				dataChanged = true;
				initCustomersDocList_StartStage(true);
			}
		}		
		// Возврат из формы оформления платежа
		else if (requestCode == MSG_OPERATION_PAYMENT)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				dataChanged = true;
				initCustomersDocList_StartStage(true);
			}
		}		
		// Возврат из формы операции "Поступление товара"
		else if (requestCode == MSG_OPERATION_STOCK_SHIPPING)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				dataChanged = true;
				initCustomersDocList_StartStage(true);
			}
		}		
		// Возврат из формы операции "Ревизия товаров"
		else if (requestCode == MSG_OPERATION_STOCK_REVISION)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				dataChanged = true;
				initCustomersDocList_StartStage(true);
			}
		}		
		// Возврат из формы операции "Реализация"
		else if (requestCode == MSG_OPERATION_SALE)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				dataChanged = true;
				initCustomersDocList_StartStage(true);
			}
		}		
	}
	
	// Инициализация списка документов. Первая стадия 
 	public void initCustomersDocList_StartStage(boolean flag_visible)
 	{
 		// Only one load runs at a time. A request made while one is running is remembered and
 		// started once that load ends, so its query uses the filter that is current then.
 		if (sStartInitCustomersDocsFlag)
 		{
 			// The flag is set without changing sVisibleInitCustomersDocsFlag, so the queued reload
 			// later runs with the visibility of the load now in progress.
 			sPendingInitCustomersDocsFlag = true;
 			return;
 		}

 		// Saved in a field because onPreExecute and onPostExecute run later and need the same
 		// value.
 		sVisibleInitCustomersDocsFlag = flag_visible;

 		// Closing and clearing the old cursor first means the adapter sees null until the new
 		// query ends, and no cursor is left open when the field is replaced.
 		if (mDocsCur != null)
        {
 			mDocsCur.close();
 			mDocsCur = null;
        }
 		
 		// A new task instance is created each time; an AsyncTask object can be executed only once.
 		new InitCustomersDocs().execute();
 	}
 	
	// Инициализация списка документов. Вторая стадия. Асинхронная обработка 
	public void initCustomersDocList_AsyncStage()
	{
        // Экранирование кавычек в идентификаторе объекта
        String safePosid = (posid != null) ? posid.replace("'", "''") : null;

        // Документы по выбранному клиенту
        String strSQL = "SELECT d.docid as docid, d.central_docid as central_docid, d.workstate as workstate, d.oper_code as oper_code, d.oper_type as oper_type, d.docdate as docdate, d.doctime as doctime, d.notes as notes, d.custrefstr as custrefstr, t.name as name FROM operations_doc_head as d, operation_types as t WHERE t.code = d.oper_code AND d.posid = '" + safePosid +"' ";
        // The type filter is added to each half of the UNION separately because each SELECT has
        // its own WHERE clause. For a filter value of 12 the text gains " AND t.code = 12" here
        // and again in the second SELECT; with the "all" entry nothing is added.
        if (mCurSearchQuery.length() > 0)
        {
        	strSQL += " AND t.code = " + mCurSearchQuery;
        }
        // UNION joins the document heads with the location heads and also drops duplicate rows;
        // the second SELECT gives '' as custrefstr so both halves have the same ten columns.
        strSQL += " UNION ";
        
        // Документы по выбранному клиенту о принадлежности
        strSQL += "SELECT d.docid as docid, d.central_docid as central_docid, d.workstate as workstate, d.oper_code as oper_code, d.oper_type as oper_type, d.docdate as docdate, d.doctime as doctime, d.notes as notes, '' as custrefstr, t.name as name FROM operations_location_head as d, operation_types as t WHERE t.code = d.oper_code AND d.posid = '" + safePosid +"' ";
        if (mCurSearchQuery.length() > 0)
        {
        	strSQL += " AND t.code = " + mCurSearchQuery;
        }

        // An ORDER BY placed after a UNION sorts the combined result by the shared aliases, newest
        // date first and, within a date, newest time first.
        strSQL += " ORDER BY docdate DESC, doctime DESC";
        
        // Runs on the worker thread and assigns a field that the main thread reads; the adapter
        // ignores it until onPostExecute clears the load flag.
        mDocsCur = mDataBase.querySQL(strSQL);
	}
	
	// Инициализация списка документов. Третья стадия
	public void initCustomersDocList_FinishStage()
	{
        // The adapter set in onCreate is a DocsAdapter, which extends BaseAdapter, so the cast
        // holds.
        BaseAdapter adapter = (BaseAdapter)docsListView.getAdapter();
        // Makes the list call getCount and getView again, which now read the new cursor because
        // the load flag is already cleared.
        adapter.notifyDataSetChanged();
	}
	
 	// Асинхронная загрузка списка документов
	private class InitCustomersDocs extends AsyncTask<String, String, Void>
    {
    	//Начало процесса 
    	protected void onPreExecute() 
    	{
    		// Runs on the main thread before doInBackground starts.
    		super.onPreExecute();
    		
    		// Set before the worker starts, so from this point the adapter shows the placeholder,
    		// new requests queue, and closeDBIfIdle waits.
    		sStartInitCustomersDocsFlag = true;

    		// Reloads requested with flag_visible false run without the modal progress dialog.
    		if (sVisibleInitCustomersDocsFlag)
    		{
    			showDialog(DIALOG_DATALOADING_KEY);
    		}
    	}

		//Основной процесс 
		@Override
		protected Void doInBackground(String... arg0) 
		{ 
        	// Any exception from the query is caught so the task still reaches onPostExecute and
        	// clears the load flag.
        	try
        	{
    			initCustomersDocList_AsyncStage();
			} 
        	catch (Exception e) 
			{		
            	String message = getString(R.string.err_InitCustomerDocsUnknownException);
        		// The message and the exception text go to the main thread through
        		// publishProgress, since the error dialog must not be built on the worker thread;
        		// onProgressUpdate reads both entries.
        		publishProgress(message, e.toString());
			}	
		    	
			// Void tasks return null; the result lives in mDocsCur.
			return null; 
		} 
		
        //Индикация процесса 
		protected void onProgressUpdate(String... progress) 
		{ 
			// progress[1] holds the exception text, so log always receives a non-null e here and
			// shows the dialog unless the activity is destroyed.
			log(progress[0], progress[1]);
		} 
		
		//Завершение процесса 
		protected void onPostExecute(Void unused) 
		{
    		// Runs on the main thread after doInBackground has returned.
    		super.onPostExecute(unused);
    		
    		// Cleared before closeDBIfIdle so that a destroy that happened during the load can now
    		// close the cursors and database.
    		sStartInitCustomersDocsFlag = false;
    		// After destruction, no dialog or list work is done and any queued reload is dropped.
    		if (mDestroyed) { closeDBIfIdle(); return; }

    		// removeDialog, unlike dismissDialog, also discards the managed dialog, so the next
    		// showDialog builds a new one through onCreateDialog.
    		if (sVisibleInitCustomersDocsFlag)
    		{
    			removeDialog(DIALOG_DATALOADING_KEY);
    		}
        	
    		// Must follow the flag reset, because the adapter shows only the placeholder while the
    		// flag is set.
    		initCustomersDocList_FinishStage();

    		// A request that arrived during this load starts now and reads mCurSearchQuery at that
    		// moment, so after several quick spinner changes only the latest filter is queried.
    		// Several queued requests collapse into one.
    		if (sPendingInitCustomersDocsFlag)
    		{
    			sPendingInitCustomersDocsFlag = false;
    			initCustomersDocList_StartStage(sVisibleInitCustomersDocsFlag);
    		}
		} 
    }

	/** Создание диалогов */ 
	@Override protected Dialog onCreateDialog(int id) {
		// Stays null for ids not handled below.
		Dialog dialog = null;
		
		switch (id)
		{
			/** Диалог индикации загрузки */
			case DIALOG_DATALOADING_KEY:
			{
				// The progress dialog is indeterminate and not cancelable, so only removeDialog in
				// onPostExecute closes it.
				ProgressDialog loadingDialog = new ProgressDialog(this);
				
				dialog = loadingDialog;
				
				loadingDialog.setMessage(getString(R.string.msg_dataLoading));
				loadingDialog.setIndeterminate(true);
				loadingDialog.setCancelable(false);
			}
			break;		

			/** Диалог выбора типа документа для создания */
			case OPERATION_TYPES_LIST_DIALOG_ID:
			{
				// The list view comes from the operation_types layout, whose rows use
				// operation_types_result through OperationTypesAdapter.
				LayoutInflater factory = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				View layout = factory
	                    .inflate(R.layout.operation_types,
	                    		null);
	            ListView valsListView = (ListView)layout.findViewById(R.id.values_list);
	            
	            // A click on a row dispatches by the type of the matching cursor row; the adapter
	            // reads mDocTypesCur each time a row is drawn.
	            valsListView.setOnItemClickListener(new OperationTypesListOnItemClickListener(this));
	            valsListView.setAdapter(new OperationTypesAdapter(this));
				
				
	            // Cancelable, so the back key also closes the dialog; the negative button listener
	            // does nothing itself, and AlertDialog dismisses on a button press.
	            final AlertDialog.Builder valsDialog = new AlertDialog.Builder(this);
	            valsDialog.setView(layout);
	            valsDialog.setCancelable(true);
	            valsDialog.setNegativeButton(getString(R.string.lb_cust_cancel), new CancelOnClickListener(this));
	            
	            // The activity keeps this managed dialog after creation and shows the same
	            // instance on later showDialog calls, because the dialog is only dismissed, never
	            // removed.
	            dialog = valsDialog.create();  	
			}
			break;
		}
		
		return dialog;
	}

    /**
     * Nothing is refreshed before each showing; the dialog content comes from the adapter, which
     * reads the cursor on each draw.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
	}	
	
	/** Обработчик кнопки отмены диалога */
	private final class CancelOnClickListener implements DialogInterface.OnClickListener
	{
		/**
		 * The given context is stored but not read by onClick.
		 */
		private Context context;
		
		/**
		 * Constructor.
		 * @param context the {@link Context} to use
		 */
		public CancelOnClickListener(Context context)
		{
			this.context = context;
		}

		/**
		 * {@inheritDoc}
		 */
		public void onClick(DialogInterface dialog, int which)
		{
		}
	}
	
	/** Вывод сообщения */
	private void log(String msg, String e)
	{
		// Nothing is shown without exception text, or once the activity has been destroyed and its
		// window is going away.
		if (e != null && !mDestroyed)
		{
			// The message is followed by a colon, a line break and the exception text; the OK
			// button only closes the dialog.
			new AlertDialog.Builder(this)
					.setMessage(msg + ":\n"+ e)
					.setTitle(android.R.string.dialog_alert_title)
					.setPositiveButton(android.R.string.ok, null)
					.setCancelable(true)
					.show();
		}
	}

	/** Запуск на страницу Операции "Мерчандайзинг" */
	private void StartMerchOperations(int position)
	{
        // position is a row of mDocTypesCur, which is also the create-dialog position;
        // out-of-range values start nothing.
        if ((mDocTypesCur != null) && (position >= 0) && (position < mDocTypesCur.getCount()))
        {
        	// The getters below read the current row, so the cursor must be moved first.
        	mDocTypesCur.moveToPosition(position);
        	
	    	Intent operInfo = new Intent(this, MerchOperationActivity.class);

	    	// The object and route context passed to this activity is forwarded as it was
	    	// received.
	    	operInfo.putExtra("routeid", routeid);
	    	operInfo.putExtra("posid", posid);
	    	operInfo.putExtra("postitle", postitle);

	    	// The type fields describe the chosen operation type row; code and type are read as
	    	// ints, id and name as strings.
	    	operInfo.putExtra("opertype", mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("type")));
	    	operInfo.putExtra("opercode", mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("code")));
	    	operInfo.putExtra("operid", mDocTypesCur.getString(mDocTypesCur.getColumnIndex("id")));
	    	operInfo.putExtra("opername", mDocTypesCur.getString(mDocTypesCur.getColumnIndex("name")));
	    	
	    	// A new document: empty docid, work state 0, empty note and newoperation true tell the
	    	// child form to create rather than edit.
	    	operInfo.putExtra("docid", "");
	    	operInfo.putExtra("docworkstate", 0);
	    	operInfo.putExtra("docnote", "");
	    	operInfo.putExtra("newoperation", true);
	    	
	        // The request code brings the result back to the merchandising branch of
	        // onActivityResult.
	        startActivityForResult(operInfo, MSG_OPERATION_MERCH);        
        }
	}

	/** Запуск на страницу Операции "Не принадлежность" */
	private void StartLocationOperations(int position)
	{
        // Same bounds check as the other create methods; position indexes mDocTypesCur.
        if ((mDocTypesCur != null) && (position >= 0) && (position < mDocTypesCur.getCount()))
        {
        	// Moves to the chosen type row before its columns are read.
        	mDocTypesCur.moveToPosition(position);
        	
	    	// The location form gets the same extras as the other new-document forms.
	    	Intent operInfo = new Intent(this, LocationOperationActivity.class);

	    	operInfo.putExtra("routeid", routeid);
	    	operInfo.putExtra("posid", posid);
	    	operInfo.putExtra("postitle", postitle);

	    	operInfo.putExtra("opertype", mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("type")));
	    	operInfo.putExtra("opercode", mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("code")));
	    	operInfo.putExtra("operid", mDocTypesCur.getString(mDocTypesCur.getColumnIndex("id")));
	    	operInfo.putExtra("opername", mDocTypesCur.getString(mDocTypesCur.getColumnIndex("name")));
	    	
	    	operInfo.putExtra("docid", "");
	    	operInfo.putExtra("docworkstate", 0);
	    	operInfo.putExtra("docnote", "");
	    	operInfo.putExtra("newoperation", true);
	    	
	        // The result returns to the location branch of onActivityResult.
	        startActivityForResult(operInfo, MSG_OPERATION_LOCATION);                
        }
	}

	/** Запуск на страницу Операции "Сбои и отказы" */
	private void StartFailureOperations(int position)
	{
        // Same bounds check on mDocTypesCur as the other create methods.
        if ((mDocTypesCur != null) && (position >= 0) && (position < mDocTypesCur.getCount()))
        {
        	mDocTypesCur.moveToPosition(position);
        	
	    	// The failure form gets one extra the other forms do not: docreason, empty for a new
	    	// document.
	    	Intent operInfo = new Intent(this, FailureOperationActivity.class);

	    	operInfo.putExtra("routeid", routeid);
	    	operInfo.putExtra("posid", posid);
	    	operInfo.putExtra("postitle", postitle);

	    	operInfo.putExtra("opertype", mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("type")));
	    	operInfo.putExtra("opercode", mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("code")));
	    	operInfo.putExtra("operid", mDocTypesCur.getString(mDocTypesCur.getColumnIndex("id")));
	    	operInfo.putExtra("opername", mDocTypesCur.getString(mDocTypesCur.getColumnIndex("name")));
	    	
	    	operInfo.putExtra("docid", "");
	    	operInfo.putExtra("docworkstate", 0);
	    	// Filled from the notes column in StartEditFailureOperations; left empty here for a
	    	// new document.
	    	operInfo.putExtra("docreason", "");
	    	operInfo.putExtra("docnote", "");
	    	operInfo.putExtra("newoperation", true);
	    	
	        // The result returns to the failure branch of onActivityResult.
	        startActivityForResult(operInfo, MSG_OPERATION_FAILURE);                
        }
	}

	/** Выбор типа документа */
	private class OperationTypesListOnItemClickListener implements OnItemClickListener
	{
	    /**
	     * The context argument is not stored; the listener reads the activity's fields directly.
	     */
	    OperationTypesListOnItemClickListener(Context context){	}
	    
	    @Override
	    public void onItemClick(AdapterView<?> arg0, View tv, int position, long id) 
	    {
	        // Rejects positions beyond the cursor, such as a click that arrives after the cursor
	        // changed.
	        if ((mDocTypesCur != null) && (position < mDocTypesCur.getCount()))
	        {
		    	// dismissDialog keeps the dialog cached, so the next "new document" click reuses
		    	// it without calling onCreateDialog.
		    	dismissDialog(OPERATION_TYPES_LIST_DIALOG_ID);

		        if ((mDocTypesCur != null) && (position < mDocTypesCur.getCount()))
		        {
		        	// The type column of this row selects the form.
		        	mDocTypesCur.moveToPosition(position);

		        	// Each branch calls a create method that moves the cursor to the same position
		        	// again. For example, a row of type 5 starts StartPaymentOperations; a type
		        	// value outside 1 to 7 and 9 falls through every branch and only the dialog
		        	// closes.
		        	if (mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("type")) == 1)
	        		{
	        			StartMerchOperations(position);
	        		}
		        	else if (mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("type")) == 2)
	        		{
	        			StartFailureOperations(position);
	        		}
		        	else if (mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("type")) == 3)
	        		{
	        			StartLocationOperations(position);
	        		}
		        	else if (mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("type")) == 4)
	        		{
	        			StartOrderOperations(position);
	        		}
		        	else if (mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("type")) == 5)
	        		{
	        			StartPaymentOperations(position);
	        		}
		        	else if (mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("type")) == 6)
	        		{
	        			StartStockShippingOperations(position);
	        		}
		        	else if (mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("type")) == 7)
	        		{
	        			StartStockRevisionOperations(position);
	        		}
		        	else if (mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("type")) == 9)
	        		{
	        			StartSaleOperations(position);
	        		}
		        }
            }
	    }
	}
	
    /**
     * Rows for the create dialog. They mirror mDocTypesCur row for row without the "all" entry, so
     * a clicked position can be passed straight to the create methods.
     */
    private class OperationTypesAdapter extends BaseAdapter 
	{
	    private Context mContext;
	    private LayoutInflater mInflater;
	    
	
	    public OperationTypesAdapter(Context context) 
	    { 
	    	mContext = context;
	    	mInflater = LayoutInflater.from(context);
	    }

	    public int getCount() 
	    { 
	    	// No rows when the cursor is null.
	    	return ((mDocTypesCur != null)? mDocTypesCur.getCount()  : 0); 
	    }

	    public Object getItem(int position) 
	    { 
	    	// The position itself serves as item and id; rows are read from the cursor in getView.
	    	return position; 
	    }

	    public long getItemId(int position) 
	    { 
	    	return position; 
	    }

	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	    	if (convertView == null)
	    	{
	    		// A new row is inflated only when there is no recycled view; recycled rows just
	    		// get new text.
	    		convertView = mInflater.inflate(R.layout.operation_types_result, null);
	    	}

	        // Moves the shared cursor to draw the row, so after drawing, the cursor sits on the
	        // last row that was drawn.
	        if ((mDocTypesCur != null) && (position < mDocTypesCur.getCount()))
	        {
	        	mDocTypesCur.moveToPosition(position);
	        	
	        	((TextView)convertView.findViewById(R.id.value_title)).setText(mDocTypesCur.getString(mDocTypesCur.getColumnIndex("name")));
	        }
	        
	        return convertView;
	    }
	}
    
    
    // Редактирование документа
    private void StartEditOperations(int position)
    {
    	// Callers pass a position already checked against mDocsCur.getCount() in
    	// DocsListOnItemClickListener.
    	mDocsCur.moveToPosition(position);
    	
    	// The checks are separate ifs, not an else-if chain. Each editor moves mDocsCur back to
    	// the same row, so later checks read the same oper_type and at most one editor starts. The
    	// type comes from the document row; the editor then finds the type row by oper_code.
    	if (mDocsCur.getInt(mDocsCur.getColumnIndex("oper_type")) == 1)
    	{
        	StartEditMerchOperations(position);
    	}
    	if (mDocsCur.getInt(mDocsCur.getColumnIndex("oper_type")) == 2)
    	{
        	StartEditFailureOperations(position);
    	}
    	if (mDocsCur.getInt(mDocsCur.getColumnIndex("oper_type")) == 3)
    	{
        	StartEditLocationOperations(position);
    	}
    	if (mDocsCur.getInt(mDocsCur.getColumnIndex("oper_type")) == 4)
    	{
        	StartEditOrderOperations(position);
    	}
    	if (mDocsCur.getInt(mDocsCur.getColumnIndex("oper_type")) == 5)
    	{
        	StartEditPaymentOperations(position);
    	}
    	if (mDocsCur.getInt(mDocsCur.getColumnIndex("oper_type")) == 6)
    	{
        	StartEditStockShippingOperations(position);
    	}
    	if (mDocsCur.getInt(mDocsCur.getColumnIndex("oper_type")) == 7)
    	{
        	StartEditStockRevisionOperations(position);
    	}
    	if (mDocsCur.getInt(mDocsCur.getColumnIndex("oper_type")) == 9)
    	{
        	StartEditSaleOperations(position);
    	}
    }
    
	/** Запуск страницы редактирования документа Операции "Мерчандайзинг" */
	private void StartEditMerchOperations(int position)
	{
		// Becomes true only if a type row with the document's operation code exists in
		// mDocTypesCur.
		boolean doc_type_found = false;
		
    	// The document row must be current before its oper_code is compared.
    	mDocsCur.moveToPosition(position);
    	
        // Linear search over the type rows. The break leaves mDocTypesCur on the matching row, so
        // the getters below read it. For a document with oper_code 12 and type rows with codes 10
        // and 12, the loop stops on the second row.
        if (mDocTypesCur.moveToFirst())
        {
            do
            {
            	if ((mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("code")) == mDocsCur.getInt(mDocsCur.getColumnIndex("oper_code"))))
            	{
            		doc_type_found = true;
            		break;
            	}
          	}
          	while(mDocTypesCur.moveToNext());
        }		
		
        // If no type row has the code, for example a type with type 0 that the onCreate query
        // excluded, nothing is started.
        if (doc_type_found)
        {        	
	    	Intent operInfo = new Intent(this, MerchOperationActivity.class);
	    	
	    	operInfo.putExtra("routeid", routeid);
	    	operInfo.putExtra("posid", posid);
	    	operInfo.putExtra("postitle", postitle);
	    	
	    	operInfo.putExtra("opertype", mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("type")));
	    	operInfo.putExtra("opercode", mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("code")));
	    	operInfo.putExtra("operid", mDocTypesCur.getString(mDocTypesCur.getColumnIndex("id")));
	    	operInfo.putExtra("opername", mDocTypesCur.getString(mDocTypesCur.getColumnIndex("name")));
	    	
	    	// An existing document: docid, work state and note come from the document row, and
	    	// newoperation false tells the form to edit.
	    	operInfo.putExtra("docid", mDocsCur.getString(mDocsCur.getColumnIndex("docid")));
	    	operInfo.putExtra("docworkstate", mDocsCur.getInt(mDocsCur.getColumnIndex("workstate")));
	    	operInfo.putExtra("docnote", mDocsCur.getString(mDocsCur.getColumnIndex("notes")));
	    	operInfo.putExtra("newoperation", false);
	    	
	        // Uses the same request code as creation, so both paths share one result branch.
	        startActivityForResult(operInfo, MSG_OPERATION_MERCH);        
        }
	}

	/** Запуск страницы редактирования документа Операции "Не принадлежность" */
	private void StartEditLocationOperations(int position)
	{
		// Set once a type row with the document's code is found.
		boolean doc_type_found = false;
		
    	// Position from the documents list; rows of this kind come from the location half of the
    	// UNION.
    	mDocsCur.moveToPosition(position);
    	
        // Same search as the other editors; on a match the cursor stays on that type row.
        if (mDocTypesCur.moveToFirst())
        {
            do
            {
            	if ((mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("code")) == mDocsCur.getInt(mDocsCur.getColumnIndex("oper_code"))))
            	{
            		doc_type_found = true;
            		break;
            	}
          	}
          	while(mDocTypesCur.moveToNext());
        }		
		
        // Without a matching type row, the document does not open.
        if (doc_type_found)
        {        	
	    	Intent operInfo = new Intent(this, LocationOperationActivity.class);
	    	
	    	operInfo.putExtra("routeid", routeid);
	    	operInfo.putExtra("posid", posid);
	    	operInfo.putExtra("postitle", postitle);
	    	
	    	operInfo.putExtra("opertype", mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("type")));
	    	operInfo.putExtra("opercode", mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("code")));
	    	operInfo.putExtra("operid", mDocTypesCur.getString(mDocTypesCur.getColumnIndex("id")));
	    	operInfo.putExtra("opername", mDocTypesCur.getString(mDocTypesCur.getColumnIndex("name")));
	    	
	    	// For location rows the query gives custrefstr as '', so only docid, workstate and
	    	// notes are passed.
	    	operInfo.putExtra("docid", mDocsCur.getString(mDocsCur.getColumnIndex("docid")));
	    	operInfo.putExtra("docworkstate", mDocsCur.getInt(mDocsCur.getColumnIndex("workstate")));
	    	operInfo.putExtra("docnote", mDocsCur.getString(mDocsCur.getColumnIndex("notes")));
	    	operInfo.putExtra("newoperation", false);
	    	
	        // The result returns to the location branch of onActivityResult.
	        startActivityForResult(operInfo, MSG_OPERATION_LOCATION);        
        }
	}

	/** Запуск страницы редактирования документа Операции "Сбои и отказы" */
	private void StartEditFailureOperations(int position)
	{
		// Set once the document's oper_code matches a type code.
		boolean doc_type_found = false;
		
    	// Document row first, then the type search.
    	mDocsCur.moveToPosition(position);
    	
        // The break keeps mDocTypesCur on the found row for the extras below.
        if (mDocTypesCur.moveToFirst())
        {
            do
            {
            	if ((mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("code")) == mDocsCur.getInt(mDocsCur.getColumnIndex("oper_code"))))
            	{
            		doc_type_found = true;
            		break;
            	}
          	}
          	while(mDocTypesCur.moveToNext());
        }		
		
        // Only a found type opens the form.
        if (doc_type_found)
        {        	
	    	Intent operInfo = new Intent(this, FailureOperationActivity.class);
	    	
	    	operInfo.putExtra("routeid", routeid);
	    	operInfo.putExtra("posid", posid);
	    	operInfo.putExtra("postitle", postitle);
	    	
	    	operInfo.putExtra("opertype", mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("type")));
	    	operInfo.putExtra("opercode", mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("code")));
	    	operInfo.putExtra("operid", mDocTypesCur.getString(mDocTypesCur.getColumnIndex("id")));
	    	operInfo.putExtra("opername", mDocTypesCur.getString(mDocTypesCur.getColumnIndex("name")));
	    	
	    	operInfo.putExtra("docid", mDocsCur.getString(mDocsCur.getColumnIndex("docid")));
	    	operInfo.putExtra("docworkstate", mDocsCur.getInt(mDocsCur.getColumnIndex("workstate")));
	    	// Unlike the other editors, the notes column goes to docreason and custrefstr to
	    	// docnote.
	    	operInfo.putExtra("docreason", mDocsCur.getString(mDocsCur.getColumnIndex("notes")));
	    	operInfo.putExtra("docnote", mDocsCur.getString(mDocsCur.getColumnIndex("custrefstr")));
	    	operInfo.putExtra("newoperation", false);
	    	
	        // The result returns to the failure branch of onActivityResult.
	        startActivityForResult(operInfo, MSG_OPERATION_FAILURE);        
        }
	}

	/** Запуск на страницу Операции "Оформление заказа" */
	private void StartOrderOperations(int position)
	{
        // position indexes mDocTypesCur; out-of-range values do nothing.
        if ((mDocTypesCur != null) && (position >= 0) && (position < mDocTypesCur.getCount()))
        {
        	// Moves to the type row whose columns follow.
        	mDocTypesCur.moveToPosition(position);
        	
	    	// The order form gets the standard extras for a new document.
	    	Intent operInfo = new Intent(this, OrderOperationActivity.class);

	    	operInfo.putExtra("routeid", routeid);
	    	operInfo.putExtra("posid", posid);
	    	operInfo.putExtra("postitle", postitle);

	    	operInfo.putExtra("opertype", mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("type")));
	    	operInfo.putExtra("opercode", mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("code")));
	    	operInfo.putExtra("operid", mDocTypesCur.getString(mDocTypesCur.getColumnIndex("id")));
	    	operInfo.putExtra("opername", mDocTypesCur.getString(mDocTypesCur.getColumnIndex("name")));
	    	
	    	operInfo.putExtra("docid", "");
	    	operInfo.putExtra("docworkstate", 0);
	    	operInfo.putExtra("docnote", "");
	    	operInfo.putExtra("newoperation", true);
	    	
	        // The result returns to the order branch of onActivityResult.
	        startActivityForResult(operInfo, MSG_OPERATION_ORDER);        
        }
	}
	
	/** Запуск страницы редактирования документа Операции "Оформление заказа" */
	private void StartEditOrderOperations(int position)
	{
		// Set when a type row has the same code as the document.
		boolean doc_type_found = false;
		
    	// The document row supplies oper_code for the search.
    	mDocsCur.moveToPosition(position);
    	
        // Stops on the matching type row, which the extras below read.
        if (mDocTypesCur.moveToFirst())
        {
            do
            {
            	if ((mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("code")) == mDocsCur.getInt(mDocsCur.getColumnIndex("oper_code"))))
            	{
            		doc_type_found = true;
            		break;
            	}
          	}
          	while(mDocTypesCur.moveToNext());
        }		
		
        // No matching type row means nothing opens.
        if (doc_type_found)
        {        	
	    	Intent operInfo = new Intent(this, OrderOperationActivity.class);
	    	
	    	operInfo.putExtra("routeid", routeid);
	    	operInfo.putExtra("posid", posid);
	    	operInfo.putExtra("postitle", postitle);
	    	
	    	operInfo.putExtra("opertype", mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("type")));
	    	operInfo.putExtra("opercode", mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("code")));
	    	operInfo.putExtra("operid", mDocTypesCur.getString(mDocTypesCur.getColumnIndex("id")));
	    	operInfo.putExtra("opername", mDocTypesCur.getString(mDocTypesCur.getColumnIndex("name")));
	    	
	    	// The existing document's id, state and notes are passed with newoperation false.
	    	operInfo.putExtra("docid", mDocsCur.getString(mDocsCur.getColumnIndex("docid")));
	    	operInfo.putExtra("docworkstate", mDocsCur.getInt(mDocsCur.getColumnIndex("workstate")));
	    	operInfo.putExtra("docnote", mDocsCur.getString(mDocsCur.getColumnIndex("notes")));
	    	operInfo.putExtra("newoperation", false);
	    	
	        // The result returns to the order branch of onActivityResult.
	        startActivityForResult(operInfo, MSG_OPERATION_ORDER);        
        }
	}
	
	/** Запуск на страницу Операции "Оформление платежа" */
	private void StartPaymentOperations(int position)
	{
        // Same bounds check on the type cursor as the other create methods.
        if ((mDocTypesCur != null) && (position >= 0) && (position < mDocTypesCur.getCount()))
        {
        	// Select the chosen type row.
        	mDocTypesCur.moveToPosition(position);
        	
	    	// The payment form gets the standard extras for a new document.
	    	Intent operInfo = new Intent(this, PaymentOperationActivity.class);

	    	operInfo.putExtra("routeid", routeid);
	    	operInfo.putExtra("posid", posid);
	    	operInfo.putExtra("postitle", postitle);

	    	operInfo.putExtra("opertype", mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("type")));
	    	operInfo.putExtra("opercode", mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("code")));
	    	operInfo.putExtra("operid", mDocTypesCur.getString(mDocTypesCur.getColumnIndex("id")));
	    	operInfo.putExtra("opername", mDocTypesCur.getString(mDocTypesCur.getColumnIndex("name")));
	    	
	    	operInfo.putExtra("docid", "");
	    	operInfo.putExtra("docworkstate", 0);
	    	operInfo.putExtra("docnote", "");
	    	operInfo.putExtra("newoperation", true);
	    	
	        // The result returns to the payment branch of onActivityResult.
	        startActivityForResult(operInfo, MSG_OPERATION_PAYMENT);        
        }
	}
	
	/** Запуск страницы редактирования документа Операции "Оформление платежа" */
	private void StartEditPaymentOperations(int position)
	{
		// Tracks whether the type search below found the document's code.
		boolean doc_type_found = false;
		
    	// Document row first, so its oper_code can be read during the search.
    	mDocsCur.moveToPosition(position);
    	
        // On a match, the break leaves the type cursor on that row.
        if (mDocTypesCur.moveToFirst())
        {
            do
            {
            	if ((mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("code")) == mDocsCur.getInt(mDocsCur.getColumnIndex("oper_code"))))
            	{
            		doc_type_found = true;
            		break;
            	}
          	}
          	while(mDocTypesCur.moveToNext());
        }		
		
        // Without a match, the document stays closed.
        if (doc_type_found)
        {        	
	    	Intent operInfo = new Intent(this, PaymentOperationActivity.class);
	    	
	    	operInfo.putExtra("routeid", routeid);
	    	operInfo.putExtra("posid", posid);
	    	operInfo.putExtra("postitle", postitle);
	    	
	    	operInfo.putExtra("opertype", mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("type")));
	    	operInfo.putExtra("opercode", mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("code")));
	    	operInfo.putExtra("operid", mDocTypesCur.getString(mDocTypesCur.getColumnIndex("id")));
	    	operInfo.putExtra("opername", mDocTypesCur.getString(mDocTypesCur.getColumnIndex("name")));
	    	
	    	// Existing-document extras, with newoperation false.
	    	operInfo.putExtra("docid", mDocsCur.getString(mDocsCur.getColumnIndex("docid")));
	    	operInfo.putExtra("docworkstate", mDocsCur.getInt(mDocsCur.getColumnIndex("workstate")));
	    	operInfo.putExtra("docnote", mDocsCur.getString(mDocsCur.getColumnIndex("notes")));
	    	operInfo.putExtra("newoperation", false);
	    	
	        // The result returns to the payment branch of onActivityResult.
	        startActivityForResult(operInfo, MSG_OPERATION_PAYMENT);        
        }
	}
	
	/** Запуск на страницу Операции "Поступление товара" */
	private void StartStockShippingOperations(int position)
	{
        // position must be a valid row of mDocTypesCur.
        if ((mDocTypesCur != null) && (position >= 0) && (position < mDocTypesCur.getCount()))
        {
        	// Select the chosen type row.
        	mDocTypesCur.moveToPosition(position);
        	
	    	// The goods receipt form gets the standard new-document extras.
	    	Intent operInfo = new Intent(this, StockShippingOperationActivity.class);

	    	operInfo.putExtra("routeid", routeid);
	    	operInfo.putExtra("posid", posid);
	    	operInfo.putExtra("postitle", postitle);

	    	operInfo.putExtra("opertype", mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("type")));
	    	operInfo.putExtra("opercode", mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("code")));
	    	operInfo.putExtra("operid", mDocTypesCur.getString(mDocTypesCur.getColumnIndex("id")));
	    	operInfo.putExtra("opername", mDocTypesCur.getString(mDocTypesCur.getColumnIndex("name")));
	    	
	    	operInfo.putExtra("docid", "");
	    	operInfo.putExtra("docworkstate", 0);
	    	operInfo.putExtra("docnote", "");
	    	operInfo.putExtra("newoperation", true);
	    	
	        // The result returns to the stock shipping branch of onActivityResult.
	        startActivityForResult(operInfo, MSG_OPERATION_STOCK_SHIPPING);        
        }
	}
	
	/** Запуск страницы редактирования документа Операции "Поступление товара" */
	private void StartEditStockShippingOperations(int position)
	{
		// Found flag for the type search.
		boolean doc_type_found = false;
		
    	// Document row whose oper_code is searched.
    	mDocsCur.moveToPosition(position);
    	
        // Leaves mDocTypesCur on the matching row when found.
        if (mDocTypesCur.moveToFirst())
        {
            do
            {
            	if ((mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("code")) == mDocsCur.getInt(mDocsCur.getColumnIndex("oper_code"))))
            	{
            		doc_type_found = true;
            		break;
            	}
          	}
          	while(mDocTypesCur.moveToNext());
        }		
		
        // Only a document with a known type opens.
        if (doc_type_found)
        {        	
	    	Intent operInfo = new Intent(this, StockShippingOperationActivity.class);
	    	
	    	operInfo.putExtra("routeid", routeid);
	    	operInfo.putExtra("posid", posid);
	    	operInfo.putExtra("postitle", postitle);
	    	
	    	operInfo.putExtra("opertype", mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("type")));
	    	operInfo.putExtra("opercode", mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("code")));
	    	operInfo.putExtra("operid", mDocTypesCur.getString(mDocTypesCur.getColumnIndex("id")));
	    	operInfo.putExtra("opername", mDocTypesCur.getString(mDocTypesCur.getColumnIndex("name")));
	    	
	    	// Existing-document extras, with newoperation false.
	    	operInfo.putExtra("docid", mDocsCur.getString(mDocsCur.getColumnIndex("docid")));
	    	operInfo.putExtra("docworkstate", mDocsCur.getInt(mDocsCur.getColumnIndex("workstate")));
	    	operInfo.putExtra("docnote", mDocsCur.getString(mDocsCur.getColumnIndex("notes")));
	    	operInfo.putExtra("newoperation", false);
	    	
	        // The result returns to the stock shipping branch of onActivityResult.
	        startActivityForResult(operInfo, MSG_OPERATION_STOCK_SHIPPING);        
        }
	}

	/** Запуск на страницу Операции "Ревизия товаров" */
	private void StartStockRevisionOperations(int position)
	{
        // Bounds check on the type cursor.
        if ((mDocTypesCur != null) && (position >= 0) && (position < mDocTypesCur.getCount()))
        {
        	// Select the chosen type row.
        	mDocTypesCur.moveToPosition(position);
        	
	    	// The stock revision form gets the standard new-document extras.
	    	Intent operInfo = new Intent(this, StockRevisionOperationActivity.class);

	    	operInfo.putExtra("routeid", routeid);
	    	operInfo.putExtra("posid", posid);
	    	operInfo.putExtra("postitle", postitle);

	    	operInfo.putExtra("opertype", mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("type")));
	    	operInfo.putExtra("opercode", mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("code")));
	    	operInfo.putExtra("operid", mDocTypesCur.getString(mDocTypesCur.getColumnIndex("id")));
	    	operInfo.putExtra("opername", mDocTypesCur.getString(mDocTypesCur.getColumnIndex("name")));
	    	
	    	operInfo.putExtra("docid", "");
	    	operInfo.putExtra("docworkstate", 0);
	    	operInfo.putExtra("docnote", "");
	    	operInfo.putExtra("newoperation", true);
	    	
	        // The result returns to the stock revision branch of onActivityResult.
	        startActivityForResult(operInfo, MSG_OPERATION_STOCK_REVISION);        
        }
	}
	
	/** Запуск страницы редактирования документа Операции "Ревизия товаров" */
	private void StartEditStockRevisionOperations(int position)
	{
		// Found flag for the type search.
		boolean doc_type_found = false;
		
    	// Document row whose oper_code is searched.
    	mDocsCur.moveToPosition(position);
    	
        // Leaves mDocTypesCur on the matching row when found.
        if (mDocTypesCur.moveToFirst())
        {
            do
            {
            	if ((mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("code")) == mDocsCur.getInt(mDocsCur.getColumnIndex("oper_code"))))
            	{
            		doc_type_found = true;
            		break;
            	}
          	}
          	while(mDocTypesCur.moveToNext());
        }		
		
        // Only a document with a known type opens.
        if (doc_type_found)
        {        	
	    	Intent operInfo = new Intent(this, StockRevisionOperationActivity.class);
	    	
	    	operInfo.putExtra("routeid", routeid);
	    	operInfo.putExtra("posid", posid);
	    	operInfo.putExtra("postitle", postitle);
	    	
	    	operInfo.putExtra("opertype", mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("type")));
	    	operInfo.putExtra("opercode", mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("code")));
	    	operInfo.putExtra("operid", mDocTypesCur.getString(mDocTypesCur.getColumnIndex("id")));
	    	operInfo.putExtra("opername", mDocTypesCur.getString(mDocTypesCur.getColumnIndex("name")));
	    	
	    	// Existing-document extras, with newoperation false.
	    	operInfo.putExtra("docid", mDocsCur.getString(mDocsCur.getColumnIndex("docid")));
	    	operInfo.putExtra("docworkstate", mDocsCur.getInt(mDocsCur.getColumnIndex("workstate")));
	    	operInfo.putExtra("docnote", mDocsCur.getString(mDocsCur.getColumnIndex("notes")));
	    	operInfo.putExtra("newoperation", false);
	    	
	        // The result returns to the stock revision branch of onActivityResult.
	        startActivityForResult(operInfo, MSG_OPERATION_STOCK_REVISION);        
        }
	}

	/** Запуск на страницу Операции "Реализация" */
	private void StartSaleOperations(int position)
	{
        // Bounds check on the type cursor.
        if ((mDocTypesCur != null) && (position >= 0) && (position < mDocTypesCur.getCount()))
        {
        	// Select the chosen type row.
        	mDocTypesCur.moveToPosition(position);
        	
	    	// The sale form gets the standard new-document extras.
	    	Intent operInfo = new Intent(this, SaleOperationActivity.class);

	    	operInfo.putExtra("routeid", routeid);
	    	operInfo.putExtra("posid", posid);
	    	operInfo.putExtra("postitle", postitle);

	    	operInfo.putExtra("opertype", mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("type")));
	    	operInfo.putExtra("opercode", mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("code")));
	    	operInfo.putExtra("operid", mDocTypesCur.getString(mDocTypesCur.getColumnIndex("id")));
	    	operInfo.putExtra("opername", mDocTypesCur.getString(mDocTypesCur.getColumnIndex("name")));
	    	
	    	operInfo.putExtra("docid", "");
	    	operInfo.putExtra("docworkstate", 0);
	    	operInfo.putExtra("docnote", "");
	    	operInfo.putExtra("newoperation", true);
	    	
	        // The result returns to the sale branch of onActivityResult.
	        startActivityForResult(operInfo, MSG_OPERATION_SALE);        
        }
	}
	
	/** Запуск страницы редактирования документа Операции "Реализация" */
	private void StartEditSaleOperations(int position)
	{
		// Found flag for the type search.
		boolean doc_type_found = false;
		
    	// Document row whose oper_code is searched.
    	mDocsCur.moveToPosition(position);
    	
        // Leaves mDocTypesCur on the matching row when found.
        if (mDocTypesCur.moveToFirst())
        {
            do
            {
            	if ((mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("code")) == mDocsCur.getInt(mDocsCur.getColumnIndex("oper_code"))))
            	{
            		doc_type_found = true;
            		break;
            	}
          	}
          	while(mDocTypesCur.moveToNext());
        }		
		
        // Only a document with a known type opens.
        if (doc_type_found)
        {        	
	    	Intent operInfo = new Intent(this, SaleOperationActivity.class);
	    	
	    	operInfo.putExtra("routeid", routeid);
	    	operInfo.putExtra("posid", posid);
	    	operInfo.putExtra("postitle", postitle);
	    	
	    	operInfo.putExtra("opertype", mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("type")));
	    	operInfo.putExtra("opercode", mDocTypesCur.getInt(mDocTypesCur.getColumnIndex("code")));
	    	operInfo.putExtra("operid", mDocTypesCur.getString(mDocTypesCur.getColumnIndex("id")));
	    	operInfo.putExtra("opername", mDocTypesCur.getString(mDocTypesCur.getColumnIndex("name")));
	    	
	    	// Existing-document extras, with newoperation false.
	    	operInfo.putExtra("docid", mDocsCur.getString(mDocsCur.getColumnIndex("docid")));
	    	operInfo.putExtra("docworkstate", mDocsCur.getInt(mDocsCur.getColumnIndex("workstate")));
	    	operInfo.putExtra("docnote", mDocsCur.getString(mDocsCur.getColumnIndex("notes")));
	    	operInfo.putExtra("newoperation", false);
	    	
	        // The result returns to the sale branch of onActivityResult.
	        startActivityForResult(operInfo, MSG_OPERATION_SALE);        
        }
	}
	

	/** Выбор значения фильтра */
	private class DocTypesSpinnerOnItemSelectedListener implements OnItemSelectedListener 
	{
        /**
         * The context argument is ignored; the listener works on the activity's fields.
         */
        DocTypesSpinnerOnItemSelectedListener(Context context){	}

		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) 
        {
			// Index 0 yields the empty id of the "all" entry, so no filter is used; any other
			// index yields the type code read in onCreate, which AsyncStage places into both WHERE
			// clauses.
			mCurSearchQuery = docTypes.get(position).id;
			
			// Each selection reloads with the progress dialog; if a load is running, the new
			// filter is picked up by the queued follow-up load.
			initCustomersDocList_StartStage(true);
        }

        /**
         * Keeps the current filter and list unchanged.
         */
        public void onNothingSelected(AdapterView<?> view) 
        {
        }
    }    

	/** Обработчик списка документов */
	private class DocsListOnItemClickListener implements OnItemClickListener
	{
	    /**
	     * The context argument is ignored.
	     */
	    DocsListOnItemClickListener(Context context){	}
	    
	    @Override
	    public void onItemClick(AdapterView<?> arg0, View tv, int position, long id) 
	    {
	    	// Rejects the placeholder row: with no documents the adapter reports 1 row while
	    	// mDocsCur.getCount() is 0, and while mDocsCur is null nothing opens.
	    	if ((mDocsCur != null) && (position >= 0) && (position < mDocsCur.getCount()))
	        {
	    		StartEditOperations(position);
	        }
	    }
	}


    /**
     * Draws the document list from mDocsCur. With no usable data it still reports one row, drawn
     * as an "empty data" placeholder.
     */
    private class DocsAdapter extends BaseAdapter 
	{
	    /**
	     * The inflater is created once and reused for every row.
	     */
	    private LayoutInflater mInflater;
	    
	    public DocsAdapter(Context context) 
	    { 
	    	mInflater = LayoutInflater.from(context);
	    }

	    public int getCount()
	    { 
	    	// A single row is returned while a load runs, when the cursor is null, or when it is
	    	// empty; otherwise one row per document. For example, 0 documents give 1 row, and 5
	    	// loaded documents give 5.
	    	return (!sStartInitCustomersDocsFlag && (mDocsCur != null) && (mDocsCur.getCount() != 0))? mDocsCur.getCount() : 1; 
	    }

	    public Object getItem(int position) 
	    { 
	    	// The position doubles as item and id; the click listener works from the position
	    	// alone.
	    	return position; 
	    }

	    public long getItemId(int position) 
	    { 
	    	return position; 
	    }

	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	        // Any exception while drawing falls through to the catch block, which draws the
	        // placeholder instead of failing the list.
	        try
	        {
	        	// Синхронизированные документы выводятся отдельной разметкой
	        	boolean hl_sync = false;
	        	// Same guard as the data branch below; rows with workstate 1 get the separate sync
	        	// layout.
	        	if (!sStartInitCustomersDocsFlag && (mDocsCur != null) && (position >= 0) && (position < mDocsCur.getCount()))
		        {
	        		mDocsCur.moveToPosition(position);
	        		hl_sync = mDocsCur.getInt(mDocsCur.getColumnIndex("workstate")) == 1;
		        }
	        	
	    	    // A recycled view is reused only if its id matches the needed layout's id; a view
	    	    // of the other layout is replaced by a fresh inflation, since the list mixes both
	    	    // layouts.
	    	    if (convertView == null) 
	    	    {
	    	    	if (hl_sync)
	    	    	{
	    	    		convertView = mInflater.inflate(R.layout.customer_doc_result_sync, null);
	    	    	}
	    	    	else
	    	    	{
	    	    		convertView = mInflater.inflate(R.layout.customer_doc_result, null);
	    	    	}
	    	    }
	        	else
	        	{
	        		if (hl_sync)
	            	{
	        			if (convertView.getId() != R.id.customer_doc_result_sync)
	        			{
	        				convertView = mInflater.inflate(R.layout.customer_doc_result_sync, null);
	        			}
	        		}
	            	else
	            	{
	            		if (convertView.getId() != R.id.customer_doc_result)
	            		{
	            			convertView = mInflater.inflate(R.layout.customer_doc_result, null);
	            		}
	            	}
	        	}
	    	    
	        	 // Repeats the first guard so the placeholder branch also covers loading, null and
	        	 // empty cursors.
	        	 if (!sStartInitCustomersDocsFlag && (mDocsCur != null) && (position >= 0) && (position < mDocsCur.getCount()))
	 	        {
	        		 TextView tvRow0 = (TextView)convertView.findViewById(R.id.row_0);
	        		 TextView tvRow1 = (TextView)convertView.findViewById(R.id.row_1);

	        		 // Gravity and visibility are reset because a recycled view may last have been
	        		 // a centred placeholder with row_1 hidden.
	        		 tvRow0.setGravity(Gravity.LEFT);
	        		 tvRow1.setVisibility(View.VISIBLE);
	        		 
	        		 // Moved again because other code may have moved the cursor since the check
	        		 // above.
	        		 mDocsCur.moveToPosition(position);
	        		 
	        		 // The first line joins date, time and operation name with single spaces, for
	        		 // example a date, then a time, then the type name.
	        		 tvRow0.setText(mDocsCur.getString(mDocsCur.getColumnIndex("docdate"))
	        				 	 + " " + mDocsCur.getString(mDocsCur.getColumnIndex("doctime"))
	        				 + " " + mDocsCur.getString(mDocsCur.getColumnIndex("name")));
	        		 // The second line shows the notes column.
	        		 tvRow1.setText(mDocsCur.getString(mDocsCur.getColumnIndex("notes")));
	 	        }
	 	        else
	 	        {			
	 	        	// Placeholder row: centred "empty data" text, with the second line removed
	 	        	// from the layout.
	 	        	TextView tvRow0 = (TextView)convertView.findViewById(R.id.row_0);
	 	        	TextView tvRow1 = (TextView)convertView.findViewById(R.id.row_1);

	 	        	tvRow0.setGravity(Gravity.CENTER_HORIZONTAL);
	 	        	tvRow0.setText(getString(R.string.lb_empty_data));
	 	        	tvRow1.setVisibility(View.GONE);
	 	        }
	        }
	        catch (Exception e)
	        {
	    	    // Recovery path: always the plain layout, replacing a recycled sync view if
	    	    // needed.
	    	    if (convertView == null) 
	    	    {
    	    		convertView = mInflater.inflate(R.layout.customer_doc_result, null);
	    	    }
	        	else
	        	{
	        		if (convertView.getId() != R.id.customer_doc_result)
	        		{
	        			convertView = mInflater.inflate(R.layout.customer_doc_result, null);
	        		}
	        	}

	 	        {			
	 	        	// Same placeholder look as the normal branch.
	 	        	TextView tvRow0 = (TextView)convertView.findViewById(R.id.row_0);
	 	        	TextView tvRow1 = (TextView)convertView.findViewById(R.id.row_1);

	 	        	tvRow0.setGravity(Gravity.CENTER_HORIZONTAL);
	 	        	tvRow0.setText(getString(R.string.lb_empty_data));
	 	        	tvRow1.setVisibility(View.GONE);
	 	        }
	        }        
	        // Returns either the recycled view or a newly inflated one.
	        return convertView;
	    }
	}
    
}
