package com.quanolin.android.mobilesop.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanolin.android.mobilesop.R;
import com.quanolin.android.mobilesop.db.DBMain;
import com.quanolin.android.mobilesop.preferences.SetupPreferencesActivity;
import com.quanolin.android.mobilesop.utils.AppLocale;
import com.quanolin.android.mobilesop.utils.DeviceID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;

import org.apache.http.conn.HttpHostConnectException;
import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;

/**
 * Implements Import/Export data to/from server
 */
public class SyncActivity extends Activity implements View.OnClickListener
{
	/**
	 * Tag passed to newWakeLock in onCreate; it names the wake lock this activity holds during a
	 * transfer.
	 */
	private static final String pmTAG  	= "SyncActivity";
	/**
	 * Set to this in onCreate. The import task passes it as the Context to the
	 * SetupPreferencesActivity setters that store the settings received from the server.
	 */
	private SyncActivity currentInstance = null;
	/**
	 * Opened once in onCreate and closed only through closeDBIfIdle. The UI thread uses it for the
	 * pending-data checks, and the background threads of both tasks use it for their queries,
	 * updates and table rebuilds.
	 */
	private DBMain mDataBase;
	
	/**
	 * Positions in the network-type spinner. startSync and both onPostExecute methods compare
	 * getSelectedItemPosition with these values, so the order of the itemNetType array has to
	 * match them.
	 */
	private static final int SERVER_MOBILE = 0;		   
	private static final int SERVER_WIFI   = 1;
	/**
	 * Arguments to logStatus, which picks the log view's colors from them; any other value leaves
	 * the colors as they are.
	 */
	private static final int SYNC_STATUS_OK = 0;
	private static final int SYNC_STATUS_FAILURE = 1;
	/**
	 * Number of attempts per server call in both execXMLRPC methods, export included despite the
	 * name. The attempts are one second apart, so a call that never succeeds gives up after 60
	 * attempts, about 59 seconds of sleep plus the time each attempt takes.
	 */
	private static final int IMPORT_DATA_TRIES = 60;
	/**
	 * How many exports doImport may start before it runs the import itself. With 1, pending data
	 * gets one export, and the import then follows whether or not that export succeeded.
	 */
	private static final int EXPORT_BEFORE_IMPORT_TRIES = 1;
	
	/**
	 * Read from preferences and trimmed on every doImport and doExport. The URL is also compared
	 * with the demo addresses in checkCurrentUser and copied into the error mail; the login and
	 * password only go to the XMLRPCClient.
	 */
	private String DataServerUrl 		= "";
	private String DataServerLogin 		= "";
	private String DataServerPassword 	= "";
	
	/**
	 * setGuiEnabled disables the buttons and the spinner for the whole sync and enables them again
	 * when it ends. At that point the export button comes back only when existForExport finds
	 * data.
	 */
	private Button sBtImport;				  
	private Button sBtExport;
	private Spinner	sSpNetType;
	/**
	 * Scroll container and text view of the sync log. log appends timestamped lines to sTvSyncLog
	 * and scrolls sTvSyncLogScroll to the bottom; the error mail copies the whole text.
	 */
	private ScrollView sTvSyncLogScroll;
	private TextView sTvSyncLog;
	
	/**
	 * Each task's doInBackground replaces it with a new client. That task's execXMLRPC, and every
	 * export and import call, then uses whichever client was created last.
	 */
	private XMLRPCClient sClientXMLRPC;
	
	/**
	 * Created in onCreate. Each task acquires the lock in onPreExecute and releases it in
	 * onPostExecute, so an export followed by an import releases it before the import acquires it
	 * again.
	 */
	private PowerManager mPM = null;
	private PowerManager.WakeLock mWL = null;
	
	/**
	 * True from a task's onPreExecute to its onPostExecute, both on the UI thread. While it is
	 * true, BACK is swallowed, the database stays open after onDestroy, and the WiFi receiver
	 * starts no second transfer.
	 */
	private boolean sStartTransferFlag	 			= false;
	/**
	 * Set by onDestroy. Both onPostExecute methods and the WiFi timer's UI step check it, so that
	 * no dialog or view update runs on a destroyed activity.
	 */
	private boolean mDestroyed	 					= false;
	/**
	 * Remembers whether an import or an export was asked for while WiFi was being switched on. The
	 * receiver starts that operation when it sees CONNECTED.
	 */
	private boolean sImportFlag 					= false;
	/**
	 * Set by doImport when it starts an export first. ExportToServer.onPostExecute then calls
	 * doImport again instead of ending the sync.
	 */
	private boolean sNeedImportAfterExport			= false;
	/**
	 * Counts the exports doImport has started in the current sync and is compared with
	 * EXPORT_BEFORE_IMPORT_TRIES. It is reset to 0 wherever a button, auto-start or a WiFi
	 * connection starts an import.
	 */
	private int 	sImportExportTriesCnt 			= 0;
	/**
	 * The state last requested from WifiManager. True also means a sync is waiting for the
	 * connection, and it is cleared before WiFi is switched off so that a later CONNECTED starts
	 * nothing.
	 */
	private boolean sWiFiFlag 						= false;
	/**
	 * Set by the receiver on CONNECTED and cleared by swichWiFi. The timer ends the sync as failed
	 * only if this is still false when it fires.
	 */
	private boolean sWiFiConnectFlag 				= false;
	/**
	 * True when startSync had to switch WiFi on, so the end of the sync switches it off again.
	 * False when WiFi was already on, and then the sync leaves WiFi on.
	 */
	private boolean sWiFiNeedConnectFlag 			= true;
	/**
	 * Carries an error from the export that runs before an import into that import. The import
	 * then shows the error alert and clears this flag, so the error is reported once.
	 */
	private boolean sShowSyncAlertFlag 				= false;
	
	/**
	 * Receiver and filter are created together on the first swichWiFi and reused afterwards;
	 * getWiFiManager fetches the manager once and caches it.
	 */
	private WiFiStateReceiver sWifiStateReceiver    = null;
	private IntentFilter sFilter;
	private WifiManager sWiFiManager 				= null;
	/**
	 * The 90 s wait for a connection after WiFi was switched on. The next switch cancels it.
	 */
	private Timer sWiFiTimer 						= null;
	
	/**
	 * Device id read in onCreate. It is sent as device_id in every request, written to the error
	 * mail and matched against the first field of the license.
	 */
	private String hwid = "";
	
	/**
	 * Comes from the useautostart intent extra. When true, onCreate queues an import, and an
	 * import that ends with no alert finishes the activity.
	 */
	private boolean sUseAutoStartFlag	 			= false;
	/**
	 * When true, the OK or send-log button of any dialog here finishes the activity. Only
	 * auto-start mode sets it, and an import outside auto-start mode clears it.
	 */
	private boolean sFinishAfterSyncFlag	 		= false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    currentInstance = this;
	    
	    // A custom title has to be requested before setContentView, which is why the layout is set
	    // only after this call; the title layout is applied right after.
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
	    setContentView(R.layout.sync);
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.sync_title);
	    
	    TextView versionText = (TextView)findViewById(R.id.version_text);
	    versionText.setText(getString(R.string.version_string));
	    
	    // Keeps the screen on while this activity is in front; the wake lock acquired by each task
	    // keeps the CPU and a dim screen on during the transfer itself.
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
	    					 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
	    mPM = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    // SCREEN_DIM_WAKE_LOCK keeps the CPU running and at least a dim screen while held.
	    // ON_AFTER_RELEASE keeps the screen on for a short time after the lock is released.
	    mWL = mPM.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE), pmTAG);
	    
	    sTvSyncLogScroll = (ScrollView)findViewById(R.id.syncLogScroll);
	    sTvSyncLog = (TextView)findViewById(R.id.syncLog);
	    sTvSyncLog.setText("");
	    
	    sBtExport = (Button)this.findViewById(R.id.btExport);
	    sBtImport = (Button)this.findViewById(R.id.btImport);
	    sSpNetType = (Spinner)this.findViewById(R.id.spNetType);
	    
	    // The spinner entries come from the itemNetType array, and their positions are what
	    // startSync maps to SERVER_MOBILE and SERVER_WIFI.
	    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.itemNetType, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    sSpNetType.setAdapter(adapter);
	    
	    // Both buttons go to onClick, which passes the clicked view's id to startSync as the sync
	    // type.
	    sBtImport.setOnClickListener(this);
	    sBtExport.setOnClickListener(this);
	    		
	    // Создаём объект БД
	    mDataBase = new DBMain(SyncActivity.this);

	    //Откроем БД
	    mDataBase.openDB();
	    
	    // Computed once per activity instance and kept in hwid for requests, license checks and
	    // the error mail.
	    DeviceID hwid_dev = new DeviceID(SyncActivity.this);
		hwid = hwid_dev.getDeviceID();
		
		sUseAutoStartFlag = getIntent().getBooleanExtra("useautostart", false);

		// The import is posted rather than started here, so it runs on the main thread after
		// onCreate has returned, not inside it.
		if (sUseAutoStartFlag)
			autoStartSync();
	}

	@Override
	protected void onStart()
	{
		// Re-evaluated each time the activity becomes visible, so the export button reflects the
		// database at that moment.
		super.onStart();
		
		//Устанавливаем состояние кнопки Экспорта данных
	    setBtExportEnable();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		AppLocale.checkLocale(this);
	}

	@Override
	protected void onDestroy()
	{
	    // The database opened in onCreate is closed here, or, while a transfer runs, when it ends.
	    mDestroyed = true;
	    // mDestroyed is set before the check so that closeDBIfIdle, and the onPostExecute of a
	    // task still running, agree on which of them closes the database.
	    closeDBIfIdle();
	    super.onDestroy();
	}

	private void closeDBIfIdle()
	{
	    // Closes only when the activity is destroyed and no transfer runs. If onDestroy comes
	    // during a transfer, the finishing task's onPostExecute clears sStartTransferFlag and
	    // calls this again to close.
	    if (mDestroyed && !sStartTransferFlag) mDataBase.closeDB();
	}
	
	/**
	 * Устанавливаем состояние кнопки Экспорта данных
	 */
	private void setBtExportEnable()
	{
		// Runs the existForExport queries on the UI thread; the button is enabled exactly when one
		// of them finds a pending row.
		if (existForExport())
			sBtExport.setEnabled(true);
		else
			sBtExport.setEnabled(false);
	}
	
	/**
	 * Устанавливаем кнопки блокировку
	 */
	private void setGuiEnabled(boolean _flag)
	{
		// Disabling always turns the export button off. Enabling re-checks existForExport, so the
		// button stays off once everything has been exported.
		if (!_flag)
			sBtExport.setEnabled(false);
		else
			setBtExportEnable();
		
		sBtImport.setEnabled(_flag);
		sSpNetType.setEnabled(_flag);
	}
	
	@Override
	public void onClick(View v)
	{
		// The view id is the sync type: R.id.btImport means import, and any other id means export.
		startSync(v.getId());
	}
	
	/**
	 * Выключаем кнопку "BACK" во время синхронизации
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        // Only a BACK press with repeat count 0 is consumed, and only while sStartTransferFlag is
        // set; every other key event, and BACK outside a transfer, goes to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
        {
        	if (sStartTransferFlag)
        		return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
	
	private void finishSync()
	{
		// Single place where the activity ends itself: after an auto-start sync, and from dialog
		// buttons while sFinishAfterSyncFlag is set.
		finish();
	}
	
	/**
	 * Загрузка данных при старте PDA
	 */
	private void autoStartSync()
	{
		// The Handler binds to the looper of the thread that creates it, here the UI thread in
		// onCreate, so startSync runs later on that thread.
		Handler handler = new Handler();
		    handler.post(new Runnable()
	        {
	    		public void run()
	    		{
	    			// Auto-start always asks for an import, and that import may run an export
	    			// first when local data is pending.
	    			startSync(R.id.btImport);
	    		}
	         });
	}
	
	/**
	 * Запускаем Экспорт или Импорт данных
	 */
	private void startSync(int syncType)
	{
		// Clears the log and resets it to white on black, removing the status colors of any
		// earlier run.
		sTvSyncLog = (TextView) findViewById(R.id.syncLog);
        sTvSyncLog.setText("");
        sTvSyncLog.setBackgroundColor(Color.rgb(0,0,0));
        sTvSyncLog.setTextColor(Color.rgb(255,255,255));
        
        // The network type decides how the transfer starts. A selected position other than the two
        // known ones matches no case and starts nothing.
        switch (sSpNetType.getSelectedItemPosition())
        {
	        case SERVER_MOBILE:
                // Controls are disabled before the task starts and are enabled again by whichever
                // path ends the sync.
                setGuiEnabled(false);
                
                if (syncType == R.id.btImport)
                {
                	// A button-started import resets the counter, so one export before the import
                	// is allowed again.
                	sImportExportTriesCnt = 0;
                	doImport();
                } else
                	doExport();
	            break;
	            
	        case SERVER_WIFI:
	        	setGuiEnabled(false);
	            
	        	// WiFi is already on, so the transfer starts at once, and clearing
	        	// sWiFiNeedConnectFlag makes the end of the sync leave WiFi on.
	        	if(getWiFiManager().isWifiEnabled())
	        	{
	        		sWiFiNeedConnectFlag = false;
	        		
	        		if (syncType == R.id.btImport)
                    {
                    	sImportExportTriesCnt = 0;
                    	doImport();
	        		} else
	        			doExport();
	        	} else
	        	{
	        		// WiFi is off, so the requested operation is stored in sImportFlag and WiFi is
	        		// switched on. The receiver starts the transfer on CONNECTED, or the timer
	        		// ends the sync as failed.
	        		sWiFiNeedConnectFlag = true;
	        		sImportFlag = (syncType == R.id.btImport) ? true : false;
	        		sWiFiFlag = true;
	        		swichWiFi();
	        	}
	            break;
        }
	}
	
	/**
	 * Включение выключение WiFi соединения
	 */
	public void swichWiFi()
	{
		// Cleared at each switch, so a connection reported before this call cannot stop the new
		// timer from acting.
		sWiFiConnectFlag = false;
		// A cancelled Timer accepts no new tasks, which is why a fresh Timer is created below for
		// each switch-on.
		if (sWiFiTimer != null)
			sWiFiTimer.cancel();
		
		IntentFilter filter 	= sFilter;
		WiFiStateReceiver brd 	= sWifiStateReceiver;
		
		// Receiver and filter are built on first use. The filter takes WiFi on/off changes and
		// network connection changes.
		if (brd == null)
		{
			brd = new WiFiStateReceiver();
			sWifiStateReceiver = brd;
	        
			filter = new IntentFilter();
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			sFilter = filter;
		}
		
		// Registered on every call with the same receiver and filter, so the state changes of a
		// switch-off are logged as well.
		registerReceiver(brd, filter);
		// Asks the system for the state held in sWiFiFlag. The outcome arrives later as broadcasts
		// to the receiver.
		getWiFiManager().setWifiEnabled(sWiFiFlag);
		
		// Only a switch-on arms the timeout; a switch-off only cancels the previous one.
		if (sWiFiFlag)
		{
			// Runs on the Timer's own thread, not the UI thread. It switches WiFi off there, and
			// ends the sync as failed on the UI thread, as a failed transfer ends it.
			sWiFiTimer = new Timer();
			sWiFiTimer.schedule(new TimerTask()
			{
				public void run()
				{
					// If the receiver saw CONNECTED within 90 seconds, sWiFiConnectFlag is set and
					// this run does nothing.
					if (!sWiFiConnectFlag)
					{
						// sWiFiFlag is cleared before the switch-off, so a CONNECTED arriving
						// afterwards does not start a transfer.
						sWiFiFlag = false;
						getWiFiManager().setWifiEnabled(sWiFiFlag);
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								// The UI step is skipped once the activity is destroyed, since no
								// dialog can be shown then.
								if (mDestroyed)
									return;
								// In auto-start mode the flag makes the error dialog's buttons
								// finish the activity; otherwise the controls are enabled for
								// another attempt.
								if (sUseAutoStartFlag)
									sFinishAfterSyncFlag = true;
								else
									setGuiEnabled(true);
								logStatus(SYNC_STATUS_FAILURE);
								showErrorAlert();
							}
						});
					}
				}
			}, 90000);
		}
	}
	
	/**
	 * Считываем данные о конфигурации WiFi соединения 
	 */
	private WifiManager getWiFiManager()
	{
		// Fetched on first use and cached. The timer thread, the receiver and startSync all use
		// the same instance.
		if (sWiFiManager == null)
			sWiFiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		
		return sWiFiManager;
	}
	
	/**
	 * Импорт данных с сервера
	 */
	public void doImport()
	{
		// Pending local data goes to the server before server data replaces the local tables. On
		// the first call of a sync the counter is 0, so the flag is set, the counter becomes 1 and
		// only the export starts; its onPostExecute calls doImport again, which now skips this
		// branch because 1 is not below 1.
		if (existForExport())
		{
			if (sImportExportTriesCnt < EXPORT_BEFORE_IMPORT_TRIES)
			{
				sNeedImportAfterExport = true;
				sImportExportTriesCnt++;

				doExport();
				
				return;
			} else
				sNeedImportAfterExport = false;
		} else
			sNeedImportAfterExport = false;
		
		// Settings are re-read on every call, so a change made in preferences applies to the next
		// sync; surrounding spaces are trimmed.
		DataServerUrl 		= SetupPreferencesActivity.getDataServer(this).trim();
		DataServerLogin 	= SetupPreferencesActivity.getDataLogin(this).trim();
		DataServerPassword	= SetupPreferencesActivity.getDataPasswd(this).trim();
		
		// Parameters reach doInBackground in this order: URL, login, password.
		new ImportFromServer().execute(DataServerUrl, DataServerLogin, DataServerPassword);
	}
	
	/**
	 * Экспорт данных на сервер
	 */
	public void doExport()
	{
		// Reached from the export button path, from doImport before an import, and from the WiFi
		// receiver once the connection is up.
		DataServerUrl 		= SetupPreferencesActivity.getDataServer(this).trim();
		DataServerLogin 	= SetupPreferencesActivity.getDataLogin(this).trim();
		DataServerPassword	= SetupPreferencesActivity.getDataPasswd(this).trim();

		new ExportToServer().execute(DataServerUrl, DataServerLogin, DataServerPassword);
	}
	
	/**
	 * Идёт ли сейчас обмен данными с сервером
	 */
	public boolean isInTransfer()
	{
		// Reports the same flag that blocks BACK; it is true while either task runs.
		return sStartTransferFlag;
	}
	
	/**
	 * Background export. doInBackground checks the server version and license, then runs eight
	 * export steps in a fixed order on a worker thread, publishing (message, error) pairs that
	 * onProgressUpdate writes to the log on the UI thread. Each step catches its own failures and
	 * only sets showErrorAlert, so a failing step does not stop the later ones.
	 */
	private class ExportToServer extends AsyncTask<String, String, Void>
	{
		/**
		 * Outcome flags written on the worker thread and read in onPostExecute, which AsyncTask
		 * runs after doInBackground has returned.
		 */
		private boolean showLicenseAlert	= false;
		private boolean showVersionAlert	= false;
		private boolean showErrorAlert		= false;
		
		private String serverURL 			= "";
		private String serverLogin 			= "";
		private String serverPassword 		= "";
		
		@Override
		protected Void doInBackground(String... params)
		{
			try
			{
				// params come in the order doImport and doExport use: URL, login, password.
				serverURL 		= params[0];
				serverLogin 	= params[1];
				serverPassword 	= params[2];
				
				// The second progress value is the error text; null means a plain log line.
				publishProgress(getString(R.string.msg_StartExport), null);
				
				// A new client for this run, stored in the shared field that execXMLRPC and every
				// step read.
				sClientXMLRPC = new XMLRPCClient(serverURL, serverLogin, serverPassword);
				
				Map<String, Object> mapGetParams = new HashMap<String, Object>(); 
				Map<String, Object> mapGetData = new HashMap<String, Object>();
				
				// Запрашиваем версию
				mapGetParams.clear();
				// The first map identifies the device and the agent and goes with every call. The
				// second carries call-specific data, here the app's version index.
				mapGetParams.put("device_id", hwid);
				mapGetParams.put("agent_id", DBMain.sAgentId);
				
				mapGetData.clear();
				mapGetData.put("version_index", getString(R.string.version_index));
				
				Object[] XMLRPCParams = new Object[] {mapGetParams, mapGetData};
				// GetVersion is called once through callEx, without the retry loop of execXMLRPC,
				// so an unreachable server ends the export at once through the catches below.
				Object result = sClientXMLRPC.callEx("GetVersion", XMLRPCParams);
				
				// The reply is read as a map with version, subversion, pdaversion and license
				// entries. A missing entry throws on toString, and that lands in the generic
				// catch.
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) result;
				
				publishProgress(getString(R.string.msg_ReturnVersion, map.get("version").toString() + "." + map.get("subversion").toString()), null);
				
				// Version is checked before the license. Either failure skips every export step
				// and is reported by onPostExecute.
				if (!testVersion(Integer.parseInt(map.get("version").toString()), Integer.parseInt(map.get("subversion").toString()), map.get("pdaversion").toString()))
					showVersionAlert = true;
				else if (!testLicense(map.get("license").toString()))
					showLicenseAlert = true;
				else
				{
					// Order matters here. exportPosOperations marks heads in operations_doc_head
					// as exported before exportPosOperationsBarCodes and exportPosOperationsFiles
					// run, and those two pick only rows whose head is already marked, so the
					// barcodes and files of documents sent in this run go out in the same run.
					exportNewPosOperations();
					exportPosAttrsOperations();
					exportPosOperations();
					exportPosOperationsBarCodes();
					exportPosLocationOperations();
					exportLocationOperations();
					exportRouteOperations();
					exportPosOperationsFiles();
					
					// Logged even when a step failed, since each step reports its own errors.
					publishProgress(getString(R.string.msg_StopExport), null);
				}
			} catch (XMLRPCFault e)
			{
				// These catches handle failures of GetVersion and of building the client; the
				// export steps catch their own exceptions.
				publishProgress(getString(R.string.err_XMLRPCFault), e.getMessage());
				showErrorAlert = true;
			} catch (XMLRPCException e)
			{
				// The wrapped cause picks the message: a refused connection, a timeout, or any
				// other XML-RPC error.
				Throwable cause = e.getCause();
				
				if (cause instanceof HttpHostConnectException)
					publishProgress(getString(R.string.err_HttpHostConnectException), e.getMessage());
				else if (cause instanceof SocketTimeoutException)
					publishProgress(getString(R.string.err_SocketTimeoutException), e.getMessage());
				else
					publishProgress(getString(R.string.err_XMLRPCException), e.getMessage());
				
				showErrorAlert = true;
			} catch (Exception e)
			{
				publishProgress(getString(R.string.err_UnknownException), e.toString());
				showErrorAlert = true;
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(String... progress)
		{
			// Runs on the UI thread, so log may touch the views. progress[1] is null for a normal
			// line and holds the error text otherwise.
			log(progress[0], progress[1]);
		}
		
		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread inside execute(), so the wake lock is held and
			// sStartTransferFlag is already true by the time doExport returns.
			super.onPreExecute();
			
			//-----------------------------------------------------------------------------------------------------------------------------//
			if (mWL != null)
	    		mWL.acquire();
			//-----------------------------------------------------------------------------------------------------------------------------//

			sStartTransferFlag = true;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// The wake lock is released and the transfer flag cleared before anything else, so an
			// import started below can acquire and set them again.
			super.onPostExecute(result);
			
			//-----------------------------------------------------------------------------------------------------------------------------//
			if (mWL != null)
	    		mWL.release();
			//-----------------------------------------------------------------------------------------------------------------------------//
			
			sStartTransferFlag = false;
			// A destroyed activity gets no dialog, no import and no view change. The only thing
			// done then is the database close, if onDestroy had to put it off.
			if (mDestroyed) { closeDBIfIdle(); return; }

			// Version and license failures enable the controls and show their alert. They never
			// lead into the import, even when one was requested.
			if (showVersionAlert)
			{
				setGuiEnabled(true);
				showAlert(getString(R.string.msg_BedVersion));
			} else if (showLicenseAlert)
			{
				setGuiEnabled(true);
				showAlert(getString(R.string.msg_BedLicense));
			} else
				if (sNeedImportAfterExport)
				{
					if (showErrorAlert)
						sShowSyncAlertFlag = true;
					
					doImport();
				} else
				{
					// WiFi is switched off only if this sync switched it on and WiFi mode is still
					// selected.
					if (sWiFiNeedConnectFlag && sSpNetType.getSelectedItemPosition() == SERVER_WIFI)
					{
						sWiFiFlag = false;
		        		swichWiFi();
					}
					
					// Enabling re-runs existForExport, so the export button stays on when some
					// documents were not accepted.
					setGuiEnabled(true);
					
					if (showErrorAlert)
						showErrorAlert();
					
					// showLicenseAlert and showVersionAlert are always false here, since those
					// cases were handled above; the status therefore follows showErrorAlert.
					if (showErrorAlert || showLicenseAlert || showVersionAlert)
						logStatus(SYNC_STATUS_FAILURE);
					else
						logStatus(SYNC_STATUS_OK);
				}
		}
		
		/**
		 * Calls a server method until it succeeds, making up to IMPORT_DATA_TRIES attempts one
		 * second apart. Every failed attempt is logged, and after the last one a plain Exception
		 * with the comms-failed message is thrown. Server faults are retried in the same way as
		 * network errors.
		 */
		private Object execXMLRPC(String method, Object[] params) throws Exception
		{
			int tries_cnt = 0;
			
			while (true)
			{
				Object result = null;
				tries_cnt++;
			
				try
				{
					// From the second attempt on, the method name and attempt number are logged,
					// for example PutPosOperations( 2 ).
					if (tries_cnt > 1)
						publishProgress("" + method + "( " + String.valueOf(tries_cnt) + " )", null);
					
					result = sClientXMLRPC.callEx(method, params);
					
					return result;
				} catch (XMLRPCFault e)
				{
					publishProgress(getString(R.string.err_XMLRPCFault), e.getMessage());
				} catch (XMLRPCException e)
				{
					Throwable cause = e.getCause();
					
					if (cause instanceof HttpHostConnectException)
						publishProgress(getString(R.string.err_HttpHostConnectException), e.getMessage());
					else if (cause instanceof SocketTimeoutException)
						publishProgress(getString(R.string.err_SocketTimeoutException), e.getMessage());
					else
						publishProgress(getString(R.string.err_XMLRPCException), e.getMessage());
				} catch (Exception e)
				{
					publishProgress(getString(R.string.err_UnknownException), e.toString());
				}
				
				// Worked case: attempts 1 to 59 are each followed by a one-second sleep, and the
				// 60th failure throws at once.
				if (tries_cnt >= IMPORT_DATA_TRIES)
					throw new Exception(getString(R.string.msg_ImportData_Comms_Failed));
				else
				{
					// Thread.sleep can throw InterruptedException, which leaves the loop through
					// the throws clause.
					Thread.sleep(1000);
				}
			}
		}
		
		/**
		 * Sends posattr_doc_head rows with oper_code 2 and workstate 0 through
		 * PutNewPosOperations, each with its posattr_doc_items rows. An accepted document is
		 * marked as sent, and its pos id, in the head and in the poses table, is replaced by the
		 * id the server returns.
		 */
		protected void exportNewPosOperations()
		{
			int docs_cnt = 0;
			
			Map<String, Object> mapDoc = new HashMap<String, Object>();
			List<Object> listDocDet = new ArrayList<Object>();
			
			boolean currentAgentCorrect = false;
			
			try
			{
				// The agent is corrected first. A non-null agent name then allows a blank merchid
				// on a document to be filled with DBMain.sAgentId.
				mDataBase.correctAgentInfo();
				String AgentName = mDataBase.getAgentInfo()[0];
			
				if (AgentName != null)
					currentAgentCorrect = true;
				
				publishProgress(getString(R.string.msg_ExportNewPosOperations), null);
				
				// workstate 0 marks unsent documents. A document stays at 0 until the server
				// returns an operation id for it, so a rejected one is sent again on the next
				// export.
				Cursor cursorDoc = mDataBase.querySQL("SELECT * FROM posattr_doc_head WHERE oper_code = 2 and workstate = 0");
				
				if (cursorDoc.moveToFirst())
				{
                    do
                    {
                    	// One map is reused for every document. It is cleared first so that no
                    	// value from the previous document remains, and the send finishes before
                    	// the next row is read.
                    	mapDoc.clear();
                    	mapDoc.put("docid", cursorDoc.getString(cursorDoc.getColumnIndex("docid")));
                    	mapDoc.put("posid", cursorDoc.getString(cursorDoc.getColumnIndex("posid")));
                    	mapDoc.put("docdate", cursorDoc.getString(cursorDoc.getColumnIndex("docdate")));
                    	mapDoc.put("doctime", cursorDoc.getString(cursorDoc.getColumnIndex("doctime")));
                    	mapDoc.put("latitude", cursorDoc.getString(cursorDoc.getColumnIndex("latitude")));
                    	mapDoc.put("longitude", cursorDoc.getString(cursorDoc.getColumnIndex("longitude")));
                    	mapDoc.put("hwid", cursorDoc.getString(cursorDoc.getColumnIndex("hwid")));
                    	mapDoc.put("batterylevel", cursorDoc.getString(cursorDoc.getColumnIndex("battery_level")));
                    	
                    	// A blank merchid is replaced only when an agent name exists, and each
                    	// replacement is logged.
                    	if (currentAgentCorrect && cursorDoc.getString(cursorDoc.getColumnIndex("merchid")).trim().length() == 0)
                    	{
                    		mapDoc.put("merchid", DBMain.sAgentId);
                    		publishProgress(getString(R.string.msg_ExportAgentIdCorrected), null);
                    	} else
                    		mapDoc.put("merchid", cursorDoc.getString(cursorDoc.getColumnIndex("merchid")));
                    	
                    	mapDoc.put("routeid", cursorDoc.getString(cursorDoc.getColumnIndex("routeid")));
                    	mapDoc.put("notes", cursorDoc.getString(cursorDoc.getColumnIndex("notes")));
                    	
                    	// The item list is shared across documents and cleared for each one. The
                    	// item query that follows has quotes in the docid doubled by escapeSql
                    	// before the id goes into the SQL text.
                    	listDocDet.clear();
                    	
                    	// Выбираем строки документа
                    	Cursor cursorDocDet = mDataBase.querySQL("SELECT * FROM posattr_doc_items WHERE docid = '" + escapeSql(cursorDoc.getString(cursorDoc.getColumnIndex("docid"))) + "'");
                    	
                    	if (cursorDocDet.moveToFirst())
            			{
                            do
                            {
                            	// A new map for each item, since the list keeps references to all
                            	// of them until the call.
                            	Map<String, Object> mapDocDet = new HashMap<String, Object>();
                            	
                            	mapDocDet.put("docid", cursorDocDet.getString(cursorDocDet.getColumnIndex("docid")));
                            	mapDocDet.put("attrid", cursorDocDet.getString(cursorDocDet.getColumnIndex("attrid")));	                       
                            	mapDocDet.put("attrcode", cursorDocDet.getString(cursorDocDet.getColumnIndex("attrcode")));
                            	mapDocDet.put("price", cursorDocDet.getString(cursorDocDet.getColumnIndex("price")));
                            	mapDocDet.put("qty", cursorDocDet.getString(cursorDocDet.getColumnIndex("qty")));
                            	mapDocDet.put("state", cursorDocDet.getString(cursorDocDet.getColumnIndex("state")));
                            	mapDocDet.put("date", cursorDocDet.getString(cursorDocDet.getColumnIndex("date")));
                            	mapDocDet.put("time", cursorDocDet.getString(cursorDocDet.getColumnIndex("time")));
                            	mapDocDet.put("note", cursorDocDet.getString(cursorDocDet.getColumnIndex("note")));
                            	mapDocDet.put("numval1", cursorDocDet.getString(cursorDocDet.getColumnIndex("numval1")));
                            	mapDocDet.put("numval2", cursorDocDet.getString(cursorDocDet.getColumnIndex("numval2")));
                            	mapDocDet.put("numval3", cursorDocDet.getString(cursorDocDet.getColumnIndex("numval3")));
                            	mapDocDet.put("numval4", cursorDocDet.getString(cursorDocDet.getColumnIndex("numval4")));
                            	mapDocDet.put("numval5", cursorDocDet.getString(cursorDocDet.getColumnIndex("numval5")));
                            	mapDocDet.put("strval1", cursorDocDet.getString(cursorDocDet.getColumnIndex("strval1")));
                            	mapDocDet.put("strval2", cursorDocDet.getString(cursorDocDet.getColumnIndex("strval2")));
                            	mapDocDet.put("strval3", cursorDocDet.getString(cursorDocDet.getColumnIndex("strval3")));
                            	mapDocDet.put("strval4", cursorDocDet.getString(cursorDocDet.getColumnIndex("strval4")));
                            	mapDocDet.put("strval5", cursorDocDet.getString(cursorDocDet.getColumnIndex("strval5")));
                            	mapDocDet.put("prmcode", cursorDocDet.getString(cursorDocDet.getColumnIndex("prmcode")));
                            	
                            	listDocDet.add(mapDocDet);
                            } while (cursorDocDet.moveToNext()); 
                        }
                        
                        // Closed before the call, so the item cursor is not held open during
                        // retries.
                        cursorDocDet.close();
                        
                        // Параметры вызова метода
                        Object[] XMLRPCDocParams = new Object[] {mapDoc, listDocDet};
                        // Parameters are the head map and the item list. The reply is an array of
                        // maps, each with an operation_id and a pos_id.
                        Object result = execXMLRPC("PutNewPosOperations", XMLRPCDocParams);
                        
                        // Every map in the reply is checked. An empty reply array leaves the
                        // document unmarked without setting showErrorAlert.
                        for (Object mapObject : (Object[])result)
    		            {
    		            	// Добавленый документ
    		            	@SuppressWarnings("unchecked")
							Map<String, Object> map = (Map<String, Object>) mapObject;
		
		                    // A non-empty operation_id means the document was accepted: the head
		                    // gets workstate 1 and the server's operation id, and the server's
		                    // pos_id replaces the local one in the head and in poses.
		                    if (map.get("operation_id").toString().length() > 0)
		                    {
		                    	// Помечаем добавленый документ, как выгруженный (отработанный)
		                    	mDataBase.execSQL("UPDATE posattr_doc_head SET workstate = 1, central_docid = '" + escapeSql(map.get("operation_id").toString()) + "', posid = '" + escapeSql(map.get("pos_id").toString()) + "' " +
                    						     "WHERE docid = '" + escapeSql(cursorDoc.getString(cursorDoc.getColumnIndex("docid"))) + "'");
		                    	
		                    	// Заменяем POS_ID торговой точки на полученный из центральной БД
		                    	mDataBase.execSQL("UPDATE poses SET posid = '" + escapeSql(map.get("pos_id").toString()) + "' " +
			                    		          "WHERE posid = '" + escapeSql(cursorDoc.getString(cursorDoc.getColumnIndex("posid"))) + "'");
		                    } else
		                    {
		                    	// An empty operation_id leaves workstate at 0, so the document is
		                    	// sent again on the next export, and the run is reported as
		                    	// failed.
		                    	publishProgress(getString(R.string.err_ExportDocFault), null);
		                    	showErrorAlert = true;
		                    }
    		            }
	                    
	                    // Counts documents sent, including ones the server did not accept.
	                    docs_cnt++;
                    } while (cursorDoc.moveToNext());	
				}
				
				cursorDoc.close();
				
				// Logged with the count, which is 0 when nothing was pending.
				publishProgress(getString(R.string.msg_ExportNDocs, docs_cnt), null);
			} catch (XMLRPCFault e)
			{
				// An error that reaches these catches stops the rest of this step only; documents
				// already marked stay marked, and the later steps still run.
				publishProgress(getString(R.string.err_XMLRPCFault), e.getMessage());
				showErrorAlert = true;
			} catch (XMLRPCException e)
			{
				Throwable cause = e.getCause();
				
				if (cause instanceof HttpHostConnectException)
					publishProgress(getString(R.string.err_HttpHostConnectException), e.getMessage());
				else if (cause instanceof SocketTimeoutException)
					publishProgress(getString(R.string.err_SocketTimeoutException), e.getMessage());
				else
					publishProgress(getString(R.string.err_XMLRPCException), e.getMessage());
				
				showErrorAlert = true;
			} catch (Exception e)
			{
				publishProgress(getString(R.string.err_UnknownException), e.toString());
				showErrorAlert = true;
			}
		}
		
		/**
		 * Same flow as exportNewPosOperations, for posattr_doc_head rows with oper_code 1 sent
		 * through PutPosAttrsOperations. An accepted document is only marked with workstate 1 and
		 * its central id; pos ids stay unchanged.
		 */
		protected void exportPosAttrsOperations()
		{
			int docs_cnt = 0;
			
			Map<String, Object> mapDoc = new HashMap<String, Object>();
			List<Object> listDocDet = new ArrayList<Object>();
			
			boolean currentAgentCorrect = false;
			
			try
			{
				mDataBase.correctAgentInfo();
				String AgentName = mDataBase.getAgentInfo()[0];
			
				if (AgentName != null)
					currentAgentCorrect = true;
				
				publishProgress(getString(R.string.msg_ExportPosAttrsOperations), null);
				
				// oper_code separates these documents from the ones exportNewPosOperations sends
				// from the same table.
				Cursor cursorDoc = mDataBase.querySQL("SELECT * FROM posattr_doc_head WHERE oper_code = 1 and workstate = 0");
				
				if (cursorDoc.moveToFirst())
				{
                    do
                    {
                    	mapDoc.clear();
                    	mapDoc.put("docid", cursorDoc.getString(cursorDoc.getColumnIndex("docid")));
                    	mapDoc.put("posid", cursorDoc.getString(cursorDoc.getColumnIndex("posid")));
                    	mapDoc.put("docdate", cursorDoc.getString(cursorDoc.getColumnIndex("docdate")));
                    	mapDoc.put("doctime", cursorDoc.getString(cursorDoc.getColumnIndex("doctime")));
                    	mapDoc.put("latitude", cursorDoc.getString(cursorDoc.getColumnIndex("latitude")));
                    	mapDoc.put("longitude", cursorDoc.getString(cursorDoc.getColumnIndex("longitude")));
                    	mapDoc.put("hwid", cursorDoc.getString(cursorDoc.getColumnIndex("hwid")));
                    	mapDoc.put("batterylevel", cursorDoc.getString(cursorDoc.getColumnIndex("battery_level")));
                    	
                    	if (currentAgentCorrect && cursorDoc.getString(cursorDoc.getColumnIndex("merchid")).trim().length() == 0)
                    	{
                    		mapDoc.put("merchid", DBMain.sAgentId);
                    		publishProgress(getString(R.string.msg_ExportAgentIdCorrected), null);
                    	} else
                    		mapDoc.put("merchid", cursorDoc.getString(cursorDoc.getColumnIndex("merchid")));
                    	
                    	mapDoc.put("routeid", cursorDoc.getString(cursorDoc.getColumnIndex("routeid")));
                    	mapDoc.put("notes", cursorDoc.getString(cursorDoc.getColumnIndex("notes")));
                    	
                    	// Items come from posattr_doc_items by docid, the same table the new-pos
                    	// export reads.
                    	listDocDet.clear();
                    	
                    	// Выбираем строки документа
                    	Cursor cursorDocDet = mDataBase.querySQL("SELECT * FROM posattr_doc_items WHERE docid = '" + escapeSql(cursorDoc.getString(cursorDoc.getColumnIndex("docid"))) + "'");
                    	
                    	if (cursorDocDet.moveToFirst())
            			{
                            do
                            {
                            	Map<String, Object> mapDocDet = new HashMap<String, Object>();
                            	
                            	mapDocDet.put("docid", cursorDocDet.getString(cursorDocDet.getColumnIndex("docid")));
                            	mapDocDet.put("attrid", cursorDocDet.getString(cursorDocDet.getColumnIndex("attrid")));	                       
                            	mapDocDet.put("attrcode", cursorDocDet.getString(cursorDocDet.getColumnIndex("attrcode")));
                            	mapDocDet.put("price", cursorDocDet.getString(cursorDocDet.getColumnIndex("price")));
                            	mapDocDet.put("qty", cursorDocDet.getString(cursorDocDet.getColumnIndex("qty")));
                            	mapDocDet.put("state", cursorDocDet.getString(cursorDocDet.getColumnIndex("state")));
                            	mapDocDet.put("date", cursorDocDet.getString(cursorDocDet.getColumnIndex("date")));
                            	mapDocDet.put("time", cursorDocDet.getString(cursorDocDet.getColumnIndex("time")));
                            	mapDocDet.put("note", cursorDocDet.getString(cursorDocDet.getColumnIndex("note")));
                            	mapDocDet.put("numval1", cursorDocDet.getString(cursorDocDet.getColumnIndex("numval1")));
                            	mapDocDet.put("numval2", cursorDocDet.getString(cursorDocDet.getColumnIndex("numval2")));
                            	mapDocDet.put("numval3", cursorDocDet.getString(cursorDocDet.getColumnIndex("numval3")));
                            	mapDocDet.put("numval4", cursorDocDet.getString(cursorDocDet.getColumnIndex("numval4")));
                            	mapDocDet.put("numval5", cursorDocDet.getString(cursorDocDet.getColumnIndex("numval5")));
                            	mapDocDet.put("strval1", cursorDocDet.getString(cursorDocDet.getColumnIndex("strval1")));
                            	mapDocDet.put("strval2", cursorDocDet.getString(cursorDocDet.getColumnIndex("strval2")));
                            	mapDocDet.put("strval3", cursorDocDet.getString(cursorDocDet.getColumnIndex("strval3")));
                            	mapDocDet.put("strval4", cursorDocDet.getString(cursorDocDet.getColumnIndex("strval4")));
                            	mapDocDet.put("strval5", cursorDocDet.getString(cursorDocDet.getColumnIndex("strval5")));
                            	mapDocDet.put("prmcode", cursorDocDet.getString(cursorDocDet.getColumnIndex("prmcode")));
                            	
                            	listDocDet.add(mapDocDet);
                            } while (cursorDocDet.moveToNext()); 
                        }
                        
                        cursorDocDet.close();
                        
                        // Параметры вызова метода
                        Object[] XMLRPCDocParams = new Object[] {mapDoc, listDocDet};
                        // The reply has the same shape as for PutNewPosOperations: an array of
                        // maps with operation_id.
                        Object result = execXMLRPC("PutPosAttrsOperations", XMLRPCDocParams);
                        
                        for (Object mapObject : (Object[])result)
    		            {
    		            	// Добавленый документ
    		            	@SuppressWarnings("unchecked")
							Map<String, Object> map = (Map<String, Object>) mapObject;
		
		                    // Only the head is updated. Items carry no state here and are selected
		                    // again by docid whenever the head is sent.
		                    if (map.get("operation_id").toString().length() > 0)
		                    {
		                    	// Помечаем добавленый документ, как выгруженный (отработанный)
		                    	mDataBase.execSQL("UPDATE posattr_doc_head SET workstate = 1, central_docid = '" + escapeSql(map.get("operation_id").toString()) + "' WHERE docid = '" + escapeSql(cursorDoc.getString(cursorDoc.getColumnIndex("docid"))) + "'");
		                    } else
		                    {
		                    	publishProgress(getString(R.string.err_ExportDocFault), null);
		                    	showErrorAlert = true;
		                    }
    		            }
	                    
	                    docs_cnt++;
                    } while (cursorDoc.moveToNext());	
				}
				
				cursorDoc.close();
				
				publishProgress(getString(R.string.msg_ExportNDocs, docs_cnt), null);
			} catch (XMLRPCFault e)
			{
				publishProgress(getString(R.string.err_XMLRPCFault), e.getMessage());
				showErrorAlert = true;
			} catch (XMLRPCException e)
			{
				Throwable cause = e.getCause();
				
				if (cause instanceof HttpHostConnectException)
					publishProgress(getString(R.string.err_HttpHostConnectException), e.getMessage());
				else if (cause instanceof SocketTimeoutException)
					publishProgress(getString(R.string.err_SocketTimeoutException), e.getMessage());
				else
					publishProgress(getString(R.string.err_XMLRPCException), e.getMessage());
				
				showErrorAlert = true;
			} catch (Exception e)
			{
				publishProgress(getString(R.string.err_UnknownException), e.toString());
				showErrorAlert = true;
			}
		}
		
		/**
		 * Sends every operations_doc_head row with workstate 0 through PutPosOperations, together
		 * with its operations_doc_items and operations_doc_itemcategories rows, and marks accepted
		 * heads with workstate 1 and the server's operation id. REAL columns go through
		 * getRealString, so amounts keep all their digits.
		 */
		protected void exportPosOperations()
		{
			int docs_cnt = 0;
			
			Map<String, Object> mapDoc = new HashMap<String, Object>();
			
			List<Object> listDocDet = new ArrayList<Object>();
			// A second list for item categories, sent as the third call parameter.
			List<Object> listDocCategories = new ArrayList<Object>();
			
			boolean currentAgentCorrect = false;
			
			try
			{
				mDataBase.correctAgentInfo();
				String AgentName = mDataBase.getAgentInfo()[0];
			
				if (AgentName != null)
					currentAgentCorrect = true;
				
				publishProgress(getString(R.string.msg_ExportPosOperations), null);
				
				Cursor cursorDoc = mDataBase.querySQL("SELECT * FROM operations_doc_head WHERE workstate = 0");
				
				if (cursorDoc.moveToFirst())
				{
                    do
                    {
                    	mapDoc.clear();
                    	mapDoc.put("docid", cursorDoc.getString(cursorDoc.getColumnIndex("docid")));
                    	mapDoc.put("opercode", cursorDoc.getString(cursorDoc.getColumnIndex("oper_code")));
                    	mapDoc.put("opertype", cursorDoc.getString(cursorDoc.getColumnIndex("oper_type")));
                    	mapDoc.put("posid", cursorDoc.getString(cursorDoc.getColumnIndex("posid")));
                    	mapDoc.put("docdate", cursorDoc.getString(cursorDoc.getColumnIndex("docdate")));
                    	mapDoc.put("doctime", cursorDoc.getString(cursorDoc.getColumnIndex("doctime")));
                    	// Coordinates are read as full-precision strings; a null or blank column
                    	// stays null or blank.
                    	mapDoc.put("latitude", getRealString(cursorDoc, "latitude"));
                    	mapDoc.put("longitude", getRealString(cursorDoc, "longitude"));
                    	mapDoc.put("hwid", cursorDoc.getString(cursorDoc.getColumnIndex("hwid")));
                    	mapDoc.put("batterylevel", cursorDoc.getString(cursorDoc.getColumnIndex("battery_level")));
                    	
                    	if (currentAgentCorrect && cursorDoc.getString(cursorDoc.getColumnIndex("merchid")).trim().length() == 0)
                    	{
                    		mapDoc.put("merchid", DBMain.sAgentId);
                    		publishProgress(getString(R.string.msg_ExportAgentIdCorrected), null);
                    	} else 
                    		mapDoc.put("merchid", cursorDoc.getString(cursorDoc.getColumnIndex("merchid")));
                    	
                    	mapDoc.put("routeid", cursorDoc.getString(cursorDoc.getColumnIndex("routeid")));
                    	// Money fields fall back to the string 0 only when the column is null; a
                    	// blank value is passed on blank, since getRealString returns it
                    	// unchanged. Example: a stored 12.50 is sent as 12.5, and a null as 0.
                    	mapDoc.put("total", getRealString(cursorDoc, "total") == null ? "0" : getRealString(cursorDoc, "total"));
                    	mapDoc.put("vat", getRealString(cursorDoc, "vat") == null ? "0" : getRealString(cursorDoc, "vat"));
                    	mapDoc.put("discount", getRealString(cursorDoc, "discount") == null ? "0" : getRealString(cursorDoc, "discount"));
                    	mapDoc.put("received", getRealString(cursorDoc, "received") == null ? "0" : getRealString(cursorDoc, "received"));
                    	// Three sets of total, vat, discount, received, pay type and payment date
                    	// are sent: without suffix, with 2 and with 3.
                    	mapDoc.put("paytype", cursorDoc.getString(cursorDoc.getColumnIndex("paytype")));
                    	mapDoc.put("paymentdate", cursorDoc.getString(cursorDoc.getColumnIndex("paymentdate")));
                    	mapDoc.put("total2", getRealString(cursorDoc, "total2") == null ? "0" : getRealString(cursorDoc, "total2"));
                    	mapDoc.put("vat2", getRealString(cursorDoc, "vat2") == null ? "0" : getRealString(cursorDoc, "vat2"));
                    	mapDoc.put("discount2", getRealString(cursorDoc, "discount2") == null ? "0" : getRealString(cursorDoc, "discount2"));
                    	mapDoc.put("received2", getRealString(cursorDoc, "received2") == null ? "0" : getRealString(cursorDoc, "received2"));
                    	mapDoc.put("paytype2", cursorDoc.getString(cursorDoc.getColumnIndex("paytype2")));
                    	mapDoc.put("paymentdate2", cursorDoc.getString(cursorDoc.getColumnIndex("paymentdate2")));
                    	mapDoc.put("total3", getRealString(cursorDoc, "total3") == null ? "0" : getRealString(cursorDoc, "total3"));
                    	mapDoc.put("vat3", getRealString(cursorDoc, "vat3") == null ? "0" : getRealString(cursorDoc, "vat3"));
                    	mapDoc.put("discount3", getRealString(cursorDoc, "discount3") == null ? "0" : getRealString(cursorDoc, "discount3"));
                    	mapDoc.put("received3", getRealString(cursorDoc, "received3") == null ? "0" : getRealString(cursorDoc, "received3"));
                    	mapDoc.put("paytype3", cursorDoc.getString(cursorDoc.getColumnIndex("paytype3")));
                    	mapDoc.put("paymentdate3", cursorDoc.getString(cursorDoc.getColumnIndex("paymentdate3")));
                    	mapDoc.put("custrefstr", cursorDoc.getString(cursorDoc.getColumnIndex("custrefstr")));
                    	mapDoc.put("notes", cursorDoc.getString(cursorDoc.getColumnIndex("notes")));
                    	mapDoc.put("calcvalue", getRealString(cursorDoc, "calcvalue") == null ? "0" : getRealString(cursorDoc, "calcvalue"));
                    	
                    	// Items are collected per document, and their REAL columns also go through
                    	// getRealString.
                    	listDocDet.clear();
                    	
                    	// Выбираем строки док-та
                    	Cursor cursorDocDet = mDataBase.querySQL("SELECT * FROM operations_doc_items WHERE docid = '" + escapeSql(cursorDoc.getString(cursorDoc.getColumnIndex("docid"))) + "'");
                    	
                    	if (cursorDocDet.moveToFirst())
            			{
                            do
                            {
                            	Map<String, Object> mapDocDet = new HashMap<String, Object>();
                            	
                            	mapDocDet.put("docid", cursorDocDet.getString(cursorDocDet.getColumnIndex("docid")));
                                mapDocDet.put("itemid", cursorDocDet.getString(cursorDocDet.getColumnIndex("itemid")));	                       
                            	mapDocDet.put("itemcode", cursorDocDet.getString(cursorDocDet.getColumnIndex("itemcode")));
                            	// Item prices and quantities keep null as null; among the item
                            	// fields only calcvalue falls back to 0.
                            	mapDocDet.put("price", getRealString(cursorDocDet, "price"));
                            	mapDocDet.put("qty", getRealString(cursorDocDet, "qty"));
                            	mapDocDet.put("priceid", cursorDocDet.getString(cursorDocDet.getColumnIndex("priceid")));
                            	
                            	mapDocDet.put("total", getRealString(cursorDocDet, "total"));
                        		mapDocDet.put("vat", getRealString(cursorDocDet, "vat"));
                        		mapDocDet.put("discount", getRealString(cursorDocDet, "discount"));
                        		
                        		mapDocDet.put("qty2", getRealString(cursorDocDet, "qty2"));
                            	mapDocDet.put("price2", getRealString(cursorDocDet, "price2"));
                            	mapDocDet.put("priceid2", cursorDocDet.getString(cursorDocDet.getColumnIndex("priceid2")));
                            	
                            	mapDocDet.put("total2", getRealString(cursorDocDet, "total2"));
                        		mapDocDet.put("vat2", getRealString(cursorDocDet, "vat2"));
                        		mapDocDet.put("discount2", getRealString(cursorDocDet, "discount2"));
                        		
                        		mapDocDet.put("qty3", getRealString(cursorDocDet, "qty3"));
                            	mapDocDet.put("price3", getRealString(cursorDocDet, "price3"));
                            	mapDocDet.put("priceid3", cursorDocDet.getString(cursorDocDet.getColumnIndex("priceid3")));
                            	
                            	mapDocDet.put("total3", getRealString(cursorDocDet, "total3"));
                        		mapDocDet.put("vat3", getRealString(cursorDocDet, "vat3"));
                        		mapDocDet.put("discount3", getRealString(cursorDocDet, "discount3"));
                        		
                        		mapDocDet.put("state", cursorDocDet.getString(cursorDocDet.getColumnIndex("state")));
                        		mapDocDet.put("date", cursorDocDet.getString(cursorDocDet.getColumnIndex("date")));
                        		mapDocDet.put("time", cursorDocDet.getString(cursorDocDet.getColumnIndex("time")));
                        		mapDocDet.put("note", cursorDocDet.getString(cursorDocDet.getColumnIndex("note")));
                        		mapDocDet.put("numval1", getRealString(cursorDocDet, "numval1"));
                        		mapDocDet.put("numval2", getRealString(cursorDocDet, "numval2"));
                        		mapDocDet.put("numval3", getRealString(cursorDocDet, "numval3"));
                        		mapDocDet.put("numval4", getRealString(cursorDocDet, "numval4"));
                        		mapDocDet.put("numval5", getRealString(cursorDocDet, "numval5"));
                        		mapDocDet.put("strval1", cursorDocDet.getString(cursorDocDet.getColumnIndex("strval1")));
                        		mapDocDet.put("strval2", cursorDocDet.getString(cursorDocDet.getColumnIndex("strval2")));
                        		mapDocDet.put("strval3", cursorDocDet.getString(cursorDocDet.getColumnIndex("strval3")));
                        		mapDocDet.put("strval4", cursorDocDet.getString(cursorDocDet.getColumnIndex("strval4")));
                        		mapDocDet.put("strval5", cursorDocDet.getString(cursorDocDet.getColumnIndex("strval5")));
                        		mapDocDet.put("prmcode", cursorDocDet.getString(cursorDocDet.getColumnIndex("prmcode")));
                        		mapDocDet.put("calcvalue", getRealString(cursorDocDet, "calcvalue") == null ? "0" : getRealString(cursorDocDet, "calcvalue"));

                        		listDocDet.add(mapDocDet);
                            } while (cursorDocDet.moveToNext()); 
                        }
                        
                        cursorDocDet.close();
                        
                        // Categories are gathered after the items, so both lists belong to the
                        // same docid when the call is made.
                        listDocCategories.clear();
                    	
                    	// Выбираем категории товаров док-та
                    	Cursor cursorDocCat = mDataBase.querySQL("SELECT * FROM operations_doc_itemcategories WHERE docid = '" + escapeSql(cursorDoc.getString(cursorDoc.getColumnIndex("docid"))) + "'");
                    	
                    	if (cursorDocCat.moveToFirst())
            			{
                            do
                            {
                            	Map<String, Object> mapDocCat = new HashMap<String, Object>();
                            	
                            	mapDocCat.put("docid", cursorDocCat.getString(cursorDocCat.getColumnIndex("docid")));
                                mapDocCat.put("categoryid", cursorDocCat.getString(cursorDocCat.getColumnIndex("categoryid")));	                       
                                mapDocCat.put("calcvalue", getRealString(cursorDocCat, "calcvalue") == null ? "0" : getRealString(cursorDocCat, "calcvalue"));

                        		listDocCategories.add(mapDocCat);
                            } while (cursorDocCat.moveToNext()); 
                        }
                        
                        cursorDocCat.close();
                        
                        // Параметры вызова метода
                        Object[] XMLRPCDocParams = new Object[] {mapDoc, listDocDet, listDocCategories};
                        // Three parameters here, unlike the two of the posattr exports: head,
                        // items and item categories.
                        Object result = execXMLRPC("PutPosOperations", XMLRPCDocParams);
                        
                        for (Object mapObject : (Object[])result)
    		            {
                    	    // Добавленый документ
    		            	@SuppressWarnings("unchecked")
							Map<String, Object> map = (Map<String, Object>) mapObject;
    		            	
		                    // Marking workstate 1 is what makes this document's barcodes and files
		                    // eligible in the steps that run next.
		                    if (map.get("operation_id").toString().length() > 0)
		                    {
		                    	// Помечаем добавленый документ, как выгруженный (отработанный)
		                    	mDataBase.execSQL("UPDATE operations_doc_head SET workstate = 1, central_docid = '" + escapeSql(map.get("operation_id").toString()) + "' WHERE docid = '" + escapeSql(cursorDoc.getString(cursorDoc.getColumnIndex("docid"))) + "'");
		                    } else
		                    {
		                    	publishProgress(getString(R.string.err_ExportDocFault), null);
		                    	showErrorAlert = true;
		                    }
    		            }
	                    
	                    docs_cnt++;
                    } while (cursorDoc.moveToNext());	
				}
				
				cursorDoc.close();
				
				publishProgress(getString(R.string.msg_ExportNDocs, docs_cnt), null);
			} catch (XMLRPCFault e)
			{
				publishProgress(getString(R.string.err_XMLRPCFault), e.getMessage());
				showErrorAlert = true;
			} catch (XMLRPCException e)
			{
				Throwable cause = e.getCause();
				
				if (cause instanceof HttpHostConnectException)
					publishProgress(getString(R.string.err_HttpHostConnectException), e.getMessage());
				else if (cause instanceof SocketTimeoutException)
					publishProgress(getString(R.string.err_SocketTimeoutException), e.getMessage());
				else
					publishProgress(getString(R.string.err_XMLRPCException), e.getMessage());
				
				showErrorAlert = true;
			} catch (Exception e)
			{
				publishProgress(getString(R.string.err_UnknownException), e.toString());
				showErrorAlert = true;
			}
		}
		
		/**
		 * Sends attached files whose document head is already exported and whose own row in
		 * operations_doc_extfiles still has workstate 0. Each file goes through exportFile in its
		 * own call, and its row is marked as sent when exportFile returns true.
		 */
		protected void exportPosOperationsFiles()
		{
			// Кол-во выгруженных дополнительных файлов к документам
			int files_cnt = 0;
			boolean currentAgentCorrect = false;
			
			try
			{
				mDataBase.correctAgentInfo();
				String AgentName = mDataBase.getAgentInfo()[0];
			
				if (AgentName != null)
					currentAgentCorrect = true;
				
				publishProgress(getString(R.string.msg_ExportPosOperationsFiles), null);
				
				// The join keeps only files of exported heads, so a file waits until its document
				// has a central_docid to send with it.
				Cursor cursorFiles = mDataBase.querySQL(
						"SELECT " +
						  "f.docid, " +
						  "f.filename, " +
						  "o.docid, " +
						  "o.central_docid, " +
						  "o.merchid, " +
						  "o.hwid " +
						"FROM operations_doc_extfiles f, operations_doc_head o " +
						"WHERE o.docid = f.docid " +
						  "and o.workstate = 1 " +   // уже выгруженые документы
						  "and f.workstate = 0");    // дополнительные файлы, которые не выгружали еще
				
				if (cursorFiles.moveToFirst())
				{
                    do
                    {
                    	// merchid comes from the head and gets the same blank replacement as in
                    	// the document exports.
                    	String merchId = cursorFiles.getString(cursorFiles.getColumnIndex("merchid"));
                    	
                        if (currentAgentCorrect && merchId.trim().length() == 0)
                        {
                        	merchId = DBMain.sAgentId;
                        	publishProgress(getString(R.string.msg_ExportAgentIdCorrected), null);
                        }
                    	
                    	// exportFile logs its own success or failure. A false result leaves the
                    	// file at workstate 0 for the next export.
                    	if (exportFile(
                    			cursorFiles.getString(cursorFiles.getColumnIndex("docid")),
                    			cursorFiles.getString(cursorFiles.getColumnIndex("central_docid")),
                    			merchId,
                    			cursorFiles.getString(cursorFiles.getColumnIndex("hwid")),
                    			cursorFiles.getString(cursorFiles.getColumnIndex("filename"))))
                    	{
                    		// Помечаем файл, как выгруженый в центральную БД
                    		mDataBase.execSQL("UPDATE operations_doc_extfiles SET workstate = 1 " +
                    						     "WHERE docid = '" + escapeSql(cursorFiles.getString(cursorFiles.getColumnIndex("docid"))) + "' " +
                    						       "and filename = '" + escapeSql(cursorFiles.getString(cursorFiles.getColumnIndex("filename"))) + "'");
                    		
                    		// Счетчик
                    		files_cnt++;
                    	}
                    } while (cursorFiles.moveToNext());
				}
				
				// Закрывам cursor
				cursorFiles.close();
				
				// files_cnt counts only files the server accepted, unlike the document counters,
				// which count every send.
				publishProgress(getString(R.string.msg_ExportNFiles, files_cnt), null);
			} catch (Exception e)
			{
				// Only a generic catch: exportFile handles server errors itself, so this sees
				// failures outside it, such as database errors.
				publishProgress(getString(R.string.err_UnknownException), e.toString());
				showErrorAlert = true;
			}
		}
		
		/**
		 * Sends each unsent barcode of an exported document in its own PutOperationsBarCodes call,
		 * with the head's central_docid and merchid. When the server returns an operation id, the
		 * barcode row is marked as sent, found by its docid, stockid and barcode.
		 */
		protected void exportPosOperationsBarCodes()
		{
			Map<String, Object> mapDoc = new HashMap<String, Object>();
			// Stays empty; it fills the second parameter of the call.
			List<Object> listDocDet	= new ArrayList<Object>();
			
			try
			{
				// barcodes_cnt counts calls made, whether accepted or not.
				int barcodes_cnt = 0;	// Кол-во ШК
				boolean currentAgentCorrect = false;

				mDataBase.correctAgentInfo();
				String AgentName = mDataBase.getAgentInfo()[0];
			
				if (AgentName != null)
					currentAgentCorrect = true;
				
				publishProgress(getString(R.string.msg_ExportPosOperationsBarCodes), null);
				
				Cursor cursorBarCodes = mDataBase.querySQL(
						"SELECT " +
						  "f.docid, " +
						  "f.stockid, " +
						  "f.barcode, " +
						  "o.docid, " +
						  "o.central_docid, " +
						  "o.merchid, " +
						  "o.hwid " +
						"FROM operations_doc_stockbrcodes f, operations_doc_head o " +
						"WHERE o.docid = f.docid " +
						  "and o.workstate = 1 " +   // уже выгруженые документы
						  "and f.workstate = 0");    // ШК к выгруженым документам
				
				if (cursorBarCodes.moveToFirst())
				{
                    do
                    {
                    	mapDoc.clear();
                    	
                    	mapDoc.put("docid", 		cursorBarCodes.getString(cursorBarCodes.getColumnIndex("docid")));
                    	mapDoc.put("central_docid", cursorBarCodes.getString(cursorBarCodes.getColumnIndex("central_docid")));
                    	mapDoc.put("stockid", 		cursorBarCodes.getString(cursorBarCodes.getColumnIndex("stockid")));
                    	mapDoc.put("barcode", 		cursorBarCodes.getString(cursorBarCodes.getColumnIndex("barcode")));
                    	mapDoc.put("hwid", 			cursorBarCodes.getString(cursorBarCodes.getColumnIndex("hwid")));
                    	
                    	if (currentAgentCorrect && cursorBarCodes.getString(cursorBarCodes.getColumnIndex("merchid")).trim().length() == 0)
                    	{
                    		mapDoc.put("merchid", DBMain.sAgentId);
                    		publishProgress(getString(R.string.msg_ExportAgentIdCorrected), null);
                    	} else 
                    		mapDoc.put("merchid", cursorBarCodes.getString(cursorBarCodes.getColumnIndex("merchid")));

                    	// Параметры вызова метода
                        Object[] XMLRPCDocParams = new Object[] {mapDoc, listDocDet};
                        Object result = execXMLRPC("PutOperationsBarCodes", XMLRPCDocParams);
                        
                        // A rejected barcode keeps workstate 0 and is sent again on the next
                        // export.
                        for (Object mapObject : (Object[])result)
    		            {
    		            	// Добавленый ШК
            	    		@SuppressWarnings("unchecked")
							Map<String, Object> map = (Map<String, Object>) mapObject;
            	    		
            	    		if (map.get("operation_id").toString().length() > 0)
		                    {
		                    	// Помечаем ШК, как выгруженный (отработанный)
		                    	mDataBase.execSQL(
		                    			"UPDATE operations_doc_stockbrcodes " +
		                    			"SET workstate = 1 " +
		                    			"WHERE docid = '" + 		escapeSql(cursorBarCodes.getString(cursorBarCodes.getColumnIndex("docid"))) + "' " +
                    						 "and stockid = '" + 	escapeSql(cursorBarCodes.getString(cursorBarCodes.getColumnIndex("stockid"))) + "' " +
                    						 "and barcode = '" + 	escapeSql(cursorBarCodes.getString(cursorBarCodes.getColumnIndex("barcode"))) + "'");
		                    } else
		                    {
		                    	publishProgress(getString(R.string.err_ExportDocFault), null);
		                    	showErrorAlert = true;
		                    }
    		            }
                        
                        barcodes_cnt++;
                    } while (cursorBarCodes.moveToNext());
				}
				
				cursorBarCodes.close();
				
				publishProgress(getString(R.string.msg_ExportNBarCodes, barcodes_cnt), null);
			} catch (Exception e)
			{
				publishProgress(getString(R.string.err_UnknownException), e.toString());
				showErrorAlert = true;
			}
		}
		
		/**
		 * Sends every row of operation_poses_location through PutPosLocationOperations, with no
		 * workstate filter, and deletes each row the server accepts, so the table only ever holds
		 * rows still to send.
		 */
		protected void exportPosLocationOperations()
		{
			int docs_cnt = 0;
			
			Map<String, Object> mapDoc = new HashMap<String, Object>();
			List<Object> listDocDet = new ArrayList<Object>();
			
			boolean currentAgentCorrect = false;
			
			try
			{
				mDataBase.correctAgentInfo();
				String AgentName = mDataBase.getAgentInfo()[0];
			
				if (AgentName != null)
					currentAgentCorrect = true;
				
				publishProgress(getString(R.string.msg_ExportPosLocationOperations), null);
				
				// Every row here counts as pending, which is also why existForExport counts any
				// row of this table.
				Cursor cursorDoc = mDataBase.querySQL("SELECT * FROM operation_poses_location");
				
				if (cursorDoc.moveToFirst())
				{
                    do
                    {
                    	mapDoc.clear();
                    	mapDoc.put("docid", cursorDoc.getString(cursorDoc.getColumnIndex("docid")));
                    	mapDoc.put("posid", cursorDoc.getString(cursorDoc.getColumnIndex("posid")));
                    	mapDoc.put("docdate", cursorDoc.getString(cursorDoc.getColumnIndex("docdate")));
                    	mapDoc.put("doctime", cursorDoc.getString(cursorDoc.getColumnIndex("doctime")));
                    	mapDoc.put("latitude", getRealString(cursorDoc, "latitude"));
                    	mapDoc.put("longitude", getRealString(cursorDoc, "longitude"));
                    	mapDoc.put("hwid", cursorDoc.getString(cursorDoc.getColumnIndex("hwid")));
                    	mapDoc.put("batterylevel", cursorDoc.getString(cursorDoc.getColumnIndex("battery_level")));
                    	
                    	if (currentAgentCorrect && cursorDoc.getString(cursorDoc.getColumnIndex("merchid")).trim().length() == 0)
                    	{
                    		mapDoc.put("merchid", DBMain.sAgentId);
                    		publishProgress(getString(R.string.msg_ExportAgentIdCorrected), null);
                    	} else
                    		mapDoc.put("merchid", cursorDoc.getString(cursorDoc.getColumnIndex("merchid")));
                    	
                    	// Параметры вызова метода
                        Object[] XMLRPCDocParams = new Object[] {mapDoc, listDocDet};
                        Object result = execXMLRPC("PutPosLocationOperations", XMLRPCDocParams);
                        
                        for (Object mapObject : (Object[])result)
    		            {
    		            	// Добавленый документ
    		            	@SuppressWarnings("unchecked")
							Map<String, Object> map = (Map<String, Object>) mapObject;
		
		                    // Accepted rows are removed rather than marked; a rejected row stays
		                    // for the next export.
		                    if (map.get("operation_id").toString().length() > 0)
		                    {
		                    	// Удаляем из локальной БД записи
		                    	mDataBase.execSQL("DELETE FROM operation_poses_location WHERE docid = '" + escapeSql(cursorDoc.getString(cursorDoc.getColumnIndex("docid"))) + "'");
		                    } else
		                    {
		                    	publishProgress(getString(R.string.err_ExportDocFault), null);
		                    	showErrorAlert = true;
		                    }
    		            }
	                    
	                    docs_cnt++;
                    } while (cursorDoc.moveToNext());	
				}
				
				cursorDoc.close();
				
				publishProgress(getString(R.string.msg_ExportNDocs, docs_cnt), null);
			} catch (XMLRPCFault e)
			{
				publishProgress(getString(R.string.err_XMLRPCFault), e.getMessage());
				showErrorAlert = true;
			} catch (XMLRPCException e)
			{
				Throwable cause = e.getCause();
				
				if (cause instanceof HttpHostConnectException)
					publishProgress(getString(R.string.err_HttpHostConnectException), e.getMessage());
				else if (cause instanceof SocketTimeoutException)
					publishProgress(getString(R.string.err_SocketTimeoutException), e.getMessage());
				else
					publishProgress(getString(R.string.err_XMLRPCException), e.getMessage());
				
				showErrorAlert = true;
			} catch (Exception e)
			{
				publishProgress(getString(R.string.err_UnknownException), e.toString());
				showErrorAlert = true;
			}
		}
		
		/**
		 * Sends operations_location_head rows with workstate 0 through PutLocationOperations,
		 * together with the start and end dates, latval, lngval and the notes. Accepted rows are
		 * marked with workstate 1 and the central id.
		 */
		protected void exportLocationOperations()
		{
			int docs_cnt = 0;
			
			Map<String, Object> mapDoc = new HashMap<String, Object>();
			List<Object> listDocDet = new ArrayList<Object>();
			
			boolean currentAgentCorrect = false;
			
			try
			{
				mDataBase.correctAgentInfo();
				String AgentName = mDataBase.getAgentInfo()[0];
			
				if (AgentName != null)
					currentAgentCorrect = true;
				
				publishProgress(getString(R.string.msg_ExportLocationOperations), null);
				
				Cursor cursorDoc = mDataBase.querySQL("SELECT * FROM operations_location_head WHERE workstate = 0");
				
				if (cursorDoc.moveToFirst())
				{
                    do
                    {
                    	mapDoc.clear();
                    	mapDoc.put("docid", cursorDoc.getString(cursorDoc.getColumnIndex("docid")));
                    	mapDoc.put("opercode", cursorDoc.getString(cursorDoc.getColumnIndex("oper_code")));
                    	mapDoc.put("opertype", cursorDoc.getString(cursorDoc.getColumnIndex("oper_type")));
                    	mapDoc.put("posid", cursorDoc.getString(cursorDoc.getColumnIndex("posid")));
                    	mapDoc.put("docdate", cursorDoc.getString(cursorDoc.getColumnIndex("docdate")));
                    	mapDoc.put("doctime", cursorDoc.getString(cursorDoc.getColumnIndex("doctime")));
                    	mapDoc.put("latitude", getRealString(cursorDoc, "latitude"));
                    	mapDoc.put("longitude", getRealString(cursorDoc, "longitude"));
                    	mapDoc.put("hwid", cursorDoc.getString(cursorDoc.getColumnIndex("hwid")));
                    	mapDoc.put("batterylevel", cursorDoc.getString(cursorDoc.getColumnIndex("battery_level")));
                    	
                    	if (currentAgentCorrect && cursorDoc.getString(cursorDoc.getColumnIndex("merchid")).trim().length() == 0)
                    	{
                    		mapDoc.put("merchid", DBMain.sAgentId);
                    		publishProgress(getString(R.string.msg_ExportAgentIdCorrected), null);
                    	} else 
                    		mapDoc.put("merchid", cursorDoc.getString(cursorDoc.getColumnIndex("merchid")));
                    	
                    	mapDoc.put("routeid", cursorDoc.getString(cursorDoc.getColumnIndex("routeid")));    
                		mapDoc.put("startdate", cursorDoc.getString(cursorDoc.getColumnIndex("startdate")));
                		mapDoc.put("enddate", cursorDoc.getString(cursorDoc.getColumnIndex("enddate")));
                		// latval and lngval are read through getRealString, like latitude and
                		// longitude, so they keep their full precision.
                		mapDoc.put("latval", getRealString(cursorDoc, "latval"));
                		mapDoc.put("lngval", getRealString(cursorDoc, "lngval"));
                		mapDoc.put("notes", cursorDoc.getString(cursorDoc.getColumnIndex("notes")));
                		
                		// Параметры вызова метода
                        Object[] XMLRPCDocParams = new Object[] {mapDoc, listDocDet};
                        Object result = execXMLRPC("PutLocationOperations", XMLRPCDocParams);
                        
                        for (Object mapObject : (Object[])result)
    		            {
    		            	// Добавленый документ
    		            	@SuppressWarnings("unchecked")
							Map<String, Object> map = (Map<String, Object>) mapObject;
		
		                    // Marking rather than deleting keeps the row locally; only rows at
		                    // workstate 0 are selected next time.
		                    if (map.get("operation_id").toString().length() > 0)
		                    {
		                    	// Помечаем добавленый документ, как выгруженный (отработанный)
		                    	mDataBase.execSQL("UPDATE operations_location_head SET workstate = 1, central_docid = '" + escapeSql(map.get("operation_id").toString()) + "' " +
	                    						     "WHERE docid = '" + escapeSql(cursorDoc.getString(cursorDoc.getColumnIndex("docid"))) + "'");
		                    } else
		                    {
		                    	publishProgress(getString(R.string.err_ExportDocFault), null);
		                    	showErrorAlert = true;
		                    }
    		            }
	                    
	                    docs_cnt++;
                    } while (cursorDoc.moveToNext());	
				}
				
				cursorDoc.close();
				
				publishProgress(getString(R.string.msg_ExportNDocs, docs_cnt), null);
			} catch (XMLRPCFault e)
			{
				publishProgress(getString(R.string.err_XMLRPCFault), e.getMessage());
				showErrorAlert = true;
			} catch (XMLRPCException e)
			{
				Throwable cause = e.getCause();
				
				if (cause instanceof HttpHostConnectException)
					publishProgress(getString(R.string.err_HttpHostConnectException), e.getMessage());
				else if (cause instanceof SocketTimeoutException)
					publishProgress(getString(R.string.err_SocketTimeoutException), e.getMessage());
				else
					publishProgress(getString(R.string.err_XMLRPCException), e.getMessage());
				
				showErrorAlert = true;
			} catch (Exception e)
			{
				publishProgress(getString(R.string.err_UnknownException), e.toString());
				showErrorAlert = true;
			}
		}
		
		/**
		 * Sends operations_route_head rows with workstate 0 through PutRouteOperations, with the
		 * old route id and the new date and time, and deletes each row the server accepts.
		 */
		protected void exportRouteOperations()
		{
			int docs_cnt = 0;
			
			Map<String, Object> mapDoc = new HashMap<String, Object>();
			List<Object> listDocDet = new ArrayList<Object>();
			
			boolean currentAgentCorrect = false;
			
			try
			{
				mDataBase.correctAgentInfo();
				String AgentName = mDataBase.getAgentInfo()[0];
			
				if (AgentName != null)
					currentAgentCorrect = true;
				
				publishProgress(getString(R.string.msg_ExportRouteOperations), null);
				
				Cursor cursorDoc = mDataBase.querySQL("SELECT * FROM operations_route_head WHERE workstate = 0");
				
				if (cursorDoc.moveToFirst())
				{
                    do
                    {
                    	mapDoc.clear();
                    	mapDoc.put("docid", cursorDoc.getString(cursorDoc.getColumnIndex("docid")));
                    	mapDoc.put("opercode", cursorDoc.getString(cursorDoc.getColumnIndex("oper_code")));
                    	mapDoc.put("opertype", cursorDoc.getString(cursorDoc.getColumnIndex("oper_type")));
                    	mapDoc.put("posid", cursorDoc.getString(cursorDoc.getColumnIndex("posid")));
                    	mapDoc.put("docdate", cursorDoc.getString(cursorDoc.getColumnIndex("docdate")));
                    	mapDoc.put("doctime", cursorDoc.getString(cursorDoc.getColumnIndex("doctime")));
                    	mapDoc.put("latitude", getRealString(cursorDoc, "latitude"));
                    	mapDoc.put("longitude", getRealString(cursorDoc, "longitude"));
                    	mapDoc.put("hwid", cursorDoc.getString(cursorDoc.getColumnIndex("hwid")));
                    	mapDoc.put("batterylevel", cursorDoc.getString(cursorDoc.getColumnIndex("battery_level")));
                    	
                    	if (currentAgentCorrect && cursorDoc.getString(cursorDoc.getColumnIndex("merchid")).trim().length() == 0)
                    	{
                    		mapDoc.put("merchid", DBMain.sAgentId);
                    		publishProgress(getString(R.string.msg_ExportAgentIdCorrected), null);
                    	} else 
                    		mapDoc.put("merchid", cursorDoc.getString(cursorDoc.getColumnIndex("merchid")));
                    	
                    	mapDoc.put("oldrouteid", cursorDoc.getString(cursorDoc.getColumnIndex("oldrouteid")));    
                		mapDoc.put("newdate", cursorDoc.getString(cursorDoc.getColumnIndex("newdate")));
                		mapDoc.put("newtime", cursorDoc.getString(cursorDoc.getColumnIndex("newtime")));
                		mapDoc.put("notes", cursorDoc.getString(cursorDoc.getColumnIndex("notes")));
                		
                		// Параметры вызова метода
                        Object[] XMLRPCDocParams = new Object[] {mapDoc, listDocDet};
                        Object result = execXMLRPC("PutRouteOperations", XMLRPCDocParams);
                        
                        for (Object mapObject : (Object[])result)
    		            {
    		            	// Добавленый документ
    		            	@SuppressWarnings("unchecked")
							Map<String, Object> map = (Map<String, Object>) mapObject;
		
		                    // A rejected row is kept and sent again on the next export.
		                    if (map.get("operation_id").toString().length() > 0)
		                    {
		                    	// Удаляем из локальной БД записи
		                    	mDataBase.execSQL("DELETE FROM operations_route_head WHERE docid = '" + escapeSql(cursorDoc.getString(cursorDoc.getColumnIndex("docid"))) + "'");
		                    } else
		                    {
		                    	publishProgress(getString(R.string.err_ExportDocFault), null);
		                    	showErrorAlert = true;
		                    }
    		            }
	                    
	                    docs_cnt++;
                    } while (cursorDoc.moveToNext());	
				}
				
				cursorDoc.close();
				
				publishProgress(getString(R.string.msg_ExportNDocs, docs_cnt), null);
			} catch (XMLRPCFault e)
			{
				publishProgress(getString(R.string.err_XMLRPCFault), e.getMessage());
				showErrorAlert = true;
			} catch (XMLRPCException e)
			{
				Throwable cause = e.getCause();
				
				if (cause instanceof HttpHostConnectException)
					publishProgress(getString(R.string.err_HttpHostConnectException), e.getMessage());
				else if (cause instanceof SocketTimeoutException)
					publishProgress(getString(R.string.err_SocketTimeoutException), e.getMessage());
				else
					publishProgress(getString(R.string.err_XMLRPCException), e.getMessage());
				
				showErrorAlert = true;
			} catch (Exception e)
			{
				publishProgress(getString(R.string.err_UnknownException), e.toString());
				showErrorAlert = true;
			}
		}
		
		/**
		 * Метод экспорта дополнительных файлов к документам (фото и т.д.)
		 */
		protected boolean exportFile(String docid, String central_docid, String merchid, String hwid, String filename)
		{
			// One map per call. The whole file is read into memory and sent in a single call
			// together with its MD5 hex digest.
			Map<String, Object> mapExtFile = new HashMap<String, Object>();
			
			// filename is the stored path; only its last part, from file.getName(), is sent and
			// logged.
			File file = new File(filename);
			
			publishProgress(getString(R.string.msg_ExportExtFile, file.getName()), null);
			
			// A missing, non-regular or unreadable file is reported as failed without setting
			// showErrorAlert, and its row stays unsent.
			if (file.exists() && file.isFile() && file.canRead())
			{
				try
				{
					mapExtFile.clear();
					mapExtFile.put("docid", docid);
					mapExtFile.put("central_docid", central_docid);
					mapExtFile.put("merchid", merchid);
					mapExtFile.put("hwid", hwid);
					
					// stream2array closes the FileInputStream once it has read it.
					byte[] data = stream2array(new FileInputStream(file));
					// The digest is 32 lowercase hex characters, computed over exactly the bytes
					// that are sent.
					String md5 = makeMD5(data);
					
					// Файл
					mapExtFile.put("filename", file.getName());
					mapExtFile.put("filemd5", md5);
					mapExtFile.put("filedata", data);
					
					// Параметры вызова метода
	                Object[] XMLRPCFileParams = new Object[] {mapExtFile};
	                Object resultFile = execXMLRPC("PutOperationsExtFiles", XMLRPCFileParams);
	                
	                // The first reply map with a non-empty file_id returns true at once. An empty
	                // file_id sets the error flag, and the next map, if any, is checked.
	                for (Object mapObjectFile : (Object[])resultFile)
		            {
    	    			// Добавленый вложенный файл
    					@SuppressWarnings("unchecked")
						Map<String, Object> mapFile = (Map<String, Object>) mapObjectFile;
	
	                    if (mapFile.get("file_id").toString().length() > 0)
	                    {
	                    	publishProgress(getString(R.string.msg_ExportExtFileSuccessful, file.getName()), null);
	                    	
	                    	return true;
	                    } else
	                    	showErrorAlert = true;
		            }
				} catch (XMLRPCFault e)
				{
					publishProgress(getString(R.string.err_XMLRPCFault), e.getMessage());
					showErrorAlert = true;
				} catch (XMLRPCException e)
				{
					Throwable cause = e.getCause();
					
					if (cause instanceof HttpHostConnectException)
						publishProgress(getString(R.string.err_HttpHostConnectException), e.getMessage());
					else if (cause instanceof SocketTimeoutException)
						publishProgress(getString(R.string.err_SocketTimeoutException), e.getMessage());
					else
						publishProgress(getString(R.string.err_XMLRPCException), e.getMessage());
					
					showErrorAlert = true;
				} catch (Exception e)
				{
					publishProgress(getString(R.string.err_UnknownException), e.toString());
					showErrorAlert = true;
				}
				
				// Reached when the call failed or no reply map carried a file_id, including when
				// the reply array is empty.
				publishProgress(getString(R.string.msg_ExportExtFileFailed, file.getName()), null);
				
				return false;
			} else
			{
				publishProgress(getString(R.string.msg_ExportExtFileFailed, file.getName()), null);
				
				return false;
			}
		}
	}
	
	/**
	 * Background import. It checks version and license, stores the server settings and replaces
	 * the users table; if the current agent is among the users, it then drops and rebuilds every
	 * reference table from the server. current_stage records how far it got, so a failure after
	 * the users table was replaced but before the reference data finished clears the user data.
	 */
	private class ImportFromServer extends AsyncTask<String, String, Void>
	{
		/**
		 * Advanced after GetVersion, after the users table and after all reference tables. The
		 * catches compare it with IMPORT_STAGE_USER_ACCEPTED.
		 */
		private int current_stage 			= 0;
		
		private static final int IMPORT_STAGE_START = 0;
		private static final int IMPORT_STAGE_VERSION_ACCEPTED = 1;
		private static final int IMPORT_STAGE_USER_ACCEPTED = 2;
		private static final int IMPORT_STAGE_DATA_ACCEPTED = 3;
		private static final int IMPORT_STAGE_SMS_ACCEPTED = 4;
		
		/**
		 * Pos ids are sent 50 at a time and task ids 25 at a time, each batch as one quoted,
		 * comma-separated string.
		 */
		private static final int chunkSize = 50;    // размер пакета ТТ при загрузке с сервера
		private static final int chunkSizeTasks = 25; // размер пакета заданий при загрузке с сервера
		
		/**
		 * showLoginAlert is set when users arrived but the current agent is not among them; it
		 * shows an alert but does not count as a failure in the status colors.
		 */
		private boolean showLoginAlert		= false;
		private boolean showLicenseAlert	= false;
		private boolean showVersionAlert	= false;
		private boolean showErrorAlert		= false;
		
		private String serverURL 			= "";
		private String serverLogin 			= "";
		private String serverPassword 		= "";
		
		@Override
		protected Void doInBackground(String... params)
		{
			try
			{
				// An error handed over by the preceding export makes this import report an error
				// even if the import itself succeeds; clearing the flag keeps it to one report.
				if (sShowSyncAlertFlag)
				{
					showErrorAlert = true;
					sShowSyncAlertFlag = false;
				}
				
				publishProgress(getString(R.string.msg_StartImport), null);
				
				serverURL 		= params[0];
				serverLogin 	= params[1];
				serverPassword 	= params[2];
				
				// Replaces the client the preceding export used, if there was one.
				sClientXMLRPC = new XMLRPCClient(serverURL, serverLogin, serverPassword);
				
				Map<String, Object> mapGetParams = new HashMap<String, Object>(); 
				Map<String, Object> mapGetData = new HashMap<String, Object>();
				
				// mapGetParams goes with every call of this import; mapGetData is cleared and
				// refilled for the calls that need extra data.
				mapGetParams.clear();
				mapGetParams.put("device_id", hwid);
				mapGetParams.put("agent_id", DBMain.sAgentId);
				
				// Запрашиваем версию
				publishProgress(getString(R.string.msg_ImportData, "Version"), null);
				
				mapGetData.clear();
				mapGetData.put("version_index", getString(R.string.version_index));
				
				Object[] XMLRPCParams = new Object[] {mapGetParams, mapGetData};
				// Unlike the export, GetVersion here goes through execXMLRPC and is retried up to
				// 60 times.
				Object result = execXMLRPC("GetVersion", XMLRPCParams);
				
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) result;
				
				publishProgress(getString(R.string.msg_ReturnVersion, map.get("version").toString() + "." + map.get("subversion").toString()), null);
				
				current_stage = IMPORT_STAGE_VERSION_ACCEPTED;
				
				// Failing the version or license check skips everything below, settings and users
				// included, so local data and settings stay as they were.
				if (!testVersion(Integer.parseInt(map.get("version").toString()), Integer.parseInt(map.get("subversion").toString()), map.get("pdaversion").toString()))
					showVersionAlert = true;
				else if (!testLicense(map.get("license").toString()))
					showLicenseAlert = true;
				else
				{
					// ----------------------------------------------
					// Читаем настройки, полученные с сервера
					// ----------------------------------------------
					if (map.containsKey("pda_check_gps_state_on_start"))
					{
						// Each server setting present in the reply is parsed as an integer and
						// stored; an absent one is stored as 0, so a setting dropped from the
						// reply is reset rather than kept.
						SetupPreferencesActivity.setCheckGpsStateOnStart(currentInstance, Integer.parseInt(map.get("pda_check_gps_state_on_start").toString()));
						publishProgress(getString(R.string.msg_ReceivedSettingsFromServer, "pda_check_gps_state_on_start"), null);
					} else
						SetupPreferencesActivity.setCheckGpsStateOnStart(currentInstance, 0);
					
					if (map.containsKey("pda_warn_if_poses_without_location"))
					{
						SetupPreferencesActivity.setWarnIfPosesWithoutLocation(currentInstance, Integer.parseInt(map.get("pda_warn_if_poses_without_location").toString()));
						publishProgress(getString(R.string.msg_ReceivedSettingsFromServer, "pda_warn_if_poses_without_location"), null);
					} else
						SetupPreferencesActivity.setWarnIfPosesWithoutLocation(currentInstance, 0);
					
					if (map.containsKey("pda_order_qty_by_barcode"))
					{
						SetupPreferencesActivity.setOrderQtyByBarCode(currentInstance, Integer.parseInt(map.get("pda_order_qty_by_barcode").toString()));
						publishProgress(getString(R.string.msg_ReceivedSettingsFromServer, "pda_order_qty_by_barcode"), null);
					} else
						SetupPreferencesActivity.setOrderQtyByBarCode(currentInstance, 0);
					
					if (map.containsKey("pda_photos_scale_size"))
					{
						SetupPreferencesActivity.setPhotosScaleSize(currentInstance, Integer.parseInt(map.get("pda_photos_scale_size").toString()));
						publishProgress(getString(R.string.msg_ReceivedSettingsFromServer, "pda_photos_scale_size"), null);
					} else
						SetupPreferencesActivity.setPhotosScaleSize(currentInstance, 0);

					if (map.containsKey("pda_block_fake_gps"))
					{
						SetupPreferencesActivity.setBlockFakeGPS(currentInstance, Integer.parseInt(map.get("pda_block_fake_gps").toString()));
						publishProgress(getString(R.string.msg_ReceivedSettingsFromServer, "pda_block_fake_gps"), null);
					} else
						SetupPreferencesActivity.setBlockFakeGPS(currentInstance, 0);
										
					// Загружаем список пользователей
					publishProgress(getString(R.string.msg_ImportData, "Users"), null);
					Object[] XMLRPCParams1 = new Object[] {mapGetParams};
					// Users are fetched, and the users table replaced, before the agent check, so
					// checkCurrentUser sees the server's current list.
					result = execXMLRPC("GetUsers", XMLRPCParams1);
					
					Object[] arr = (Object[])result;
					
					publishProgress(getString(R.string.msg_ReturNRecords, arr.length), null);
					
					// An empty list is flagged as an error but still replaces the table, which is
					// then left empty.
					if (arr.length == 0)
						showErrorAlert = true;
					
					// dropTable followed by CREATE TABLE IF NOT EXISTS gives an empty table with
					// exactly this schema, which insertIntoTable then fills from the reply maps;
					// every table below is rebuilt the same way.
					mDataBase.dropTable("users");
					// userid is the primary key that checkCurrentUser looks up.
					mDataBase.execSQL("CREATE TABLE IF NOT EXISTS users " +
	                                    "(userid TEXT PRIMARY KEY," +
	                                    "rolecode INTEGER," +
	                                    "name TEXT," +
	                                    "desc TEXT," +
	                                    "login TEXT," +
	                                    "password TEXT);");
					
					// processedRecs keeps this count until the next insert, and the login alert
					// below tests it.
					int processedRecs = mDataBase.insertIntoTable("users", arr, false);
					
					publishProgress(getString(R.string.msg_UpdateNRecords, processedRecs), null);
					
					// From here until the reference data is complete, a failure clears the user
					// data in the catches.
					current_stage = IMPORT_STAGE_USER_ACCEPTED;
					
					// Only an agent found in the new users table gets the rest of the data;
					// otherwise every reference table besides users is left as it was.
					if (checkCurrentUser())
					{
						// The agent id is read again after checkCurrentUser, which calls
						// autoLoginUser first for the demo servers, so the calls below carry the
						// id as it now stands.
						mapGetParams.put("agent_id", DBMain.sAgentId);
						
						// poses is recreated here, before the attribute columns are added to it
						// further below.
						mDataBase.dropTable("poses");
						mDataBase.execSQL("CREATE TABLE IF NOT EXISTS poses " +
											"(posid TEXT PRIMARY KEY," +
											"categoryid TEXT," +
											"code TEXT," +
											"customerid TEXT," +
											"latitude REAL," +
											"longitude REAL," +
											"state TEXT);");
						
						publishProgress(getString(R.string.msg_ImportData, "PosesCategories"), null);
						Object[] XMLRPCParams2 = new Object[] {mapGetParams};
						result = execXMLRPC("GetPosesCategories", XMLRPCParams2);
						
						 arr = (Object[])result;
						
						publishProgress(getString(R.string.msg_ReturNRecords, arr.length), null);
						
						mDataBase.dropTable("poses_category");
						mDataBase.execSQL("CREATE TABLE IF NOT EXISTS poses_category " +
		                                    "(categoryid TEXT PRIMARY KEY," +
		                                    "name TEXT);");

						processedRecs = mDataBase.insertIntoTable("poses_category", arr, false);
						
						publishProgress(getString(R.string.msg_UpdateNRecords, processedRecs), null);
						
						publishProgress(getString(R.string.msg_ImportData, "PosAttrsCategories"), null);
						Object[] XMLRPCParams3 = new Object[] {mapGetParams};
						result = execXMLRPC("GetPosAttrsCategories", XMLRPCParams3);
						
						 arr = (Object[])result;
						
						publishProgress(getString(R.string.msg_ReturNRecords, arr.length), null);

						mDataBase.dropTable("posattrs_category");
						mDataBase.execSQL("CREATE TABLE IF NOT EXISTS posattrs_category " +
		                                    "(categoryid TEXT PRIMARY KEY," +
		                                    "code INTEGER," +
		                                    "name TEXT);");
						
						processedRecs = mDataBase.insertIntoTable("posattrs_category", arr, false);
						
						publishProgress(getString(R.string.msg_UpdateNRecords, processedRecs), null);
						
						publishProgress(getString(R.string.msg_ImportData, "PosAttrs"), null);
						Object[] XMLRPCParams4 = new Object[] {mapGetParams};
						result = execXMLRPC("GetPosAttrs", XMLRPCParams4);
						
						arr = (Object[])result;
						
						publishProgress(getString(R.string.msg_ReturNRecords, arr.length), null);
						
						mDataBase.dropTable("posattrs_base");
						mDataBase.execSQL("CREATE TABLE IF NOT EXISTS posattrs_base " +
		                                    "(attrid TEXT PRIMARY KEY," +
		                                    "code INTEGER," +
		                                    "dparamset INTEGER," +
		                                    "desc TEXT," +
		                                    "descval TEXT," +
		                                    "type TEXT," +
		                                    "categoryid TEXT," +
		                                    "usedefault TEXT);");
						
						processedRecs = mDataBase.insertIntoTable("posattrs_base", arr, false);
						
						// Добавляем в таблицу poses столбцы для каждого реквизита ТТ
						for (int i = 0; i < arr.length; i++)
    	    			{
							@SuppressWarnings("unchecked")
							Map<String, Object> map1 = (Map<String, Object>) arr[i];
							
    	    				// Ten columns are added to poses for each attribute code, all before
    	    				// any pos row is inserted. For a code of 7 they are attr_7,
    	    				// attr_7_case, attr_7_qty and so on, up to attr_7_prmcode.
    	    				mDataBase.alterTable_byField("poses", "attr_" + map1.get("code").toString(), 			"TEXT"); 
    	    				mDataBase.alterTable_byField("poses", "attr_" + map1.get("code").toString() + "_case", 	"TEXT"); 
    	    				mDataBase.alterTable_byField("poses", "attr_" + map1.get("code").toString() + "_qty", 	"REAL"); 
    	    				mDataBase.alterTable_byField("poses", "attr_" + map1.get("code").toString() + "_state", "INTEGER"); 
    	    				mDataBase.alterTable_byField("poses", "attr_" + map1.get("code").toString() + "_date", 	"TEXT"); 
    	    				mDataBase.alterTable_byField("poses", "attr_" + map1.get("code").toString() + "_time", 	"TEXT"); 
    	    				mDataBase.alterTable_byField("poses", "attr_" + map1.get("code").toString() + "_note", 	"TEXT"); 
    	    				mDataBase.alterTable_byField("poses", "attr_" + map1.get("code").toString() + "_numval", "REAL"); 
    	    				mDataBase.alterTable_byField("poses", "attr_" + map1.get("code").toString() + "_strval", "TEXT"); 
    	    				mDataBase.alterTable_byField("poses", "attr_" + map1.get("code").toString() + "_prmcode","TEXT"); 
    	    			}
						
						publishProgress(getString(R.string.msg_UpdateNRecords, processedRecs), null);
						
						publishProgress(getString(R.string.msg_ImportData, "Poses"), null);
						
						// Сначала вытащим весь список ID торговых точек для агента 
						Object[] XMLRPCParams5 = new Object[] {mapGetParams};
						// Only the pos ids come first; their full attribute values are fetched in
						// batches below.
						result = execXMLRPC("GetPosesID", XMLRPCParams5);
						
						arr = (Object[])result;
						
						publishProgress(getString(R.string.msg_ReturNRecords, arr.length), null);
						
						// Импортируем ТТ
						publishProgress(getString(R.string.msg_ImportData, "PosAttrsValues"), null);
						
						mDataBase.dropTable("posattrs_values");
					    
						// Пройдемся по полученному массиву и сконвертируем его в строку для запроса к серверу
						StringBuffer sb = new StringBuffer();
						
						for (int i = 0; i < arr.length; i++)
    	    			{
							@SuppressWarnings("unchecked")
							Map<String, Object> map1 = (Map<String, Object>) arr[i];
							
							if (sb.length() != 0)
								sb.append(",");
							
	    		            // Ids are wrapped in single quotes and joined with commas, as in
	    		            // 'a','b','c', and sent as one string under posid.
	    		            sb.append("'");
	    		            sb.append(map1.get("posid").toString());
	    		            sb.append("'");
							
	    		            // A batch is sent whenever i+1 is a multiple of chunkSize. With 120
	    		            // ids, calls go out after the 50th and the 100th id, and the last 20
	    		            // are sent after the loop.
	    		            if (((i + 1) % chunkSize == 0) && (i != 0))
	    		            {
	    		            	mapGetData.clear();
		                        mapGetData.put("posid", sb.toString());
	    		            
	                            // Параметры вызова метода
	    		            	Object[] XMLRPCParams6 = new Object[] {mapGetParams, mapGetData};
	                            result = execXMLRPC("GetPosesFullAttrsValues", XMLRPCParams6);
	    		            	
	                            Object[] _arr = (Object[])result;
	                            
	    		            	// И записываем в БД
	    	    				mDataBase.insertIntoTable("poses", _arr, true);
	    	    				
	    	    				// Progress shows how many ids have been handled so far: 50, 100
	    	    				// and so on.
	    	    				publishProgress(getString(R.string.msg_UpdateNRecords, i + 1), null);
	    	    				
	    	    				// стартуем по-новой
	    		            	sb = new StringBuffer();
	    		            }
    	    			}
						
		                // остаток
		                if (sb.length() > 0)
		                {
		                	// The remainder batch holds the ids after the last full batch. When
		                	// the id count is an exact multiple of the batch size it is empty, and
		                	// no call is made.
		                	mapGetData.clear();
		                	mapGetData.put("posid", sb.toString());
	    		            
	                        // Параметры вызова метода
	    		            Object[] XMLRPCParams6 = new Object[] {mapGetParams, mapGetData};
	                        result = execXMLRPC("GetPosesFullAttrsValues", XMLRPCParams6);
	    		            	
	                        Object[] _arr = (Object[])result;
	                        
	    		            // И записываем в БД
	    	    			mDataBase.insertIntoTable("poses", _arr, true);
		                }
		                
						// The final count is the number of ids, not the number of rows inserted.
						publishProgress(getString(R.string.msg_UpdateNRecords, arr.length), null);
						
						publishProgress(getString(R.string.msg_ImportData, "DayRoutePoses"), null);
						Object[] XMLRPCParams7 = new Object[] {mapGetParams};
						result = execXMLRPC("GetDayRoutePoses", XMLRPCParams7);
						
						arr = (Object[])result;
						
						publishProgress(getString(R.string.msg_ReturNRecords, arr.length), null);
						
						mDataBase.dropTable("dayroute_poses");
						// dayroute_poses has no primary key, so the same route and pos may appear
						// in several rows.
						mDataBase.execSQL("CREATE TABLE IF NOT EXISTS dayroute_poses " +
			                                    "(routeid TEXT," +
			                                    "posid TEXT," +
			                                    "processed INTEGER," +
			                                    "desc TEXT," +
			                                    "date TEXT," +
			                                    "visittime TEXT);");
						
						processedRecs = mDataBase.insertIntoTable("dayroute_poses", arr, false);
						
						publishProgress(getString(R.string.msg_UpdateNRecords, processedRecs), null);
						
						publishProgress(getString(R.string.msg_ImportData, "Dictionaries"), null);
						Object[] XMLRPCParams8 = new Object[] {mapGetParams};
						result = execXMLRPC("GetDictionaries", XMLRPCParams8);
						
						arr = (Object[])result;
						
						publishProgress(getString(R.string.msg_ReturNRecords, arr.length), null);
						
						mDataBase.dropTable("dictionaries");
						// dictionaries has no primary key either; its codes drive the
						// per-dictionary value calls below.
						mDataBase.execSQL("CREATE TABLE IF NOT EXISTS dictionaries " +
	                                   	"(code INTEGER," +
	                                    "code_parent INTEGER," +
	                                    "name TEXT);");
						
						processedRecs = mDataBase.insertIntoTable("dictionaries", arr, false);
						
						publishProgress(getString(R.string.msg_UpdateNRecords, processedRecs), null);
						
						// dictionary_value is created once and then filled by one call per
						// dictionary in the loop below.
						mDataBase.dropTable("dictionary_value");
						mDataBase.execSQL("CREATE TABLE IF NOT EXISTS dictionary_value " +
											"(code TEXT," +
											"code_parent TEXT," +
											"name_parent TEXT," +
											"desc_parent TEXT," +
											"code_dictionary INTEGER," +
											"name TEXT," +
											"name_case TEXT," +
											"desc TEXT," +
											"add_param FLOAT);");
						
						// Загружаем значения каждого справочника
						for (int i = 0; i < arr.length; i++)
    	    			{
							@SuppressWarnings("unchecked")
							Map<String, Object> map1 = (Map<String, Object>) arr[i];
							
							mapGetData.clear();
							// Each call passes one dictionary code, and the dictionary's name is
							// logged as the progress label.
							mapGetData.put("dictionary", map1.get("code").toString());
						
							publishProgress(getString(R.string.msg_ImportData, map1.get("name").toString()), null);
							
	                        // Параметры вызова метода
		    		        Object[] XMLRPCParams9 = new Object[] {mapGetParams, mapGetData};
		                    result = execXMLRPC("GetDictionaryValues", XMLRPCParams9);
		    		            	
		                    Object[] _arr = (Object[])result;		                    
                            
	    	    			processedRecs = mDataBase.insertIntoTable("dictionary_value", _arr, true);
	    	    			
	    	    			publishProgress(getString(R.string.msg_UpdateNRecords, processedRecs), null);
	    	    		}
						
						publishProgress(getString(R.string.msg_ImportData, "OperationTypes"), null);
						Object[] XMLRPCParams10 = new Object[] {mapGetParams};
						result = execXMLRPC("GetOperationTypes", XMLRPCParams10);
						
						arr = (Object[])result;
						
						publishProgress(getString(R.string.msg_ReturNRecords, arr.length), null);
						
						mDataBase.dropTable("operation_types");
						mDataBase.execSQL("CREATE TABLE IF NOT EXISTS operation_types " +
	                                    "(id TEXT PRIMARY KEY," +
	                                    "code INTEGER," +
	                                    "name TEXT," +
	                                    "type INTEGER," +
	                                    "history INTEGER," +
	                                    "historydays INTEGER," +
	                                    "formula TEXT," +
	                                    "format TEXT);");

						processedRecs = mDataBase.insertIntoTable("operation_types", arr, false);
						
						publishProgress(getString(R.string.msg_UpdateNRecords, processedRecs), null);
						
						publishProgress(getString(R.string.msg_ImportData, "OperationFailureReasons"), null);
						Object[] XMLRPCParams11 = new Object[] {mapGetParams};
						result = execXMLRPC("GetOperationFailureReasons", XMLRPCParams11);
						
						arr = (Object[])result;
						
						publishProgress(getString(R.string.msg_ReturNRecords, arr.length), null);
						
						mDataBase.dropTable("operation_failure_reasons");
						mDataBase.execSQL("CREATE TABLE IF NOT EXISTS operation_failure_reasons " +
	                                    "(id TEXT PRIMARY KEY," +
	                                    "desc TEXT);");
						
						processedRecs = mDataBase.insertIntoTable("operation_failure_reasons", arr, false);
						
						publishProgress(getString(R.string.msg_UpdateNRecords, processedRecs), null);
						
						// **********************************************************************************************************************************************************
						// *************************************************** Task Processing Importing ****************************************************************************
						// **********************************************************************************************************************************************************

						publishProgress(getString(R.string.msg_ImportData, "MerchTasksCategories"), null);
						Object[] XMLRPCParams12 = new Object[] {mapGetParams};
						result = execXMLRPC("GetMerchTasksCategories", XMLRPCParams12);
						
						arr = (Object[])result;
						
						publishProgress(getString(R.string.msg_ReturNRecords, arr.length), null);
						
						mDataBase.dropTable("merchtasks_category");
						mDataBase.execSQL("CREATE TABLE IF NOT EXISTS merchtasks_category " +
	                                    "(categoryid TEXT PRIMARY KEY," +
	                                    "code INTEGER," +
	                                    "name TEXT," +
	                                    "opertype INTEGER," +
	                                    "factor FLOAT," +
	                                    "formula TEXT," +
	                                    "format TEXT);");
						
						processedRecs = mDataBase.insertIntoTable("merchtasks_category", arr, false);
						
						publishProgress(getString(R.string.msg_UpdateNRecords, processedRecs), null);
						publishProgress(getString(R.string.msg_ImportData, "MerchTasks"), null);
						
						// Сначала вытащим весь список ID заданий для агента
						Object[] XMLRPCParams13 = new Object[] {mapGetParams};
						// Task ids come first; four tables are then filled for each batch of ids.
						result = execXMLRPC("GetMerchTasksId", XMLRPCParams13);
						
						arr = (Object[])result;
						
						publishProgress(getString(R.string.msg_ReturNRecords, arr.length), null);

						// All four task tables are dropped and recreated before the first batch,
						// so a failure partway through leaves them holding only the batches
						// fetched so far.
						mDataBase.dropTable("merchtasks");
						mDataBase.execSQL("CREATE TABLE IF NOT EXISTS merchtasks " +
											"(id TEXT PRIMARY KEY," +
											"taskcode INTEGER," +
											"sortline TEXT," +
											"opertype INTEGER," +
											"categoryid TEXT," +
											"dparamset INTEGER," +
											"factor FLOAT," +
											"formula TEXT," +
											"format TEXT," +
											"desc TEXT," +
											"descval1 TEXT," +
											"descval2 TEXT," +
											"descval3 TEXT," +
											"descval4 TEXT," +
											"descval5 TEXT," +
											"type TEXT," +
											"price REAL," +
											"packsize REAL," +
											"units REAL," +
											"packdesc TEXT," +
											"usedefault TEXT," +
											"defquantity REAL," +
											"deffactqty REAL," +
											"defstate INTEGER," +
											"deftaskdate TEXT," +
											"deftasktime TEXT," +
											"deftasknote TEXT," +
											"defnumval1 REAL," +
											"defnumval2 REAL," +
											"defnumval3 REAL," +
											"defnumval4 REAL," +
											"defnumval5 REAL," +
											"defstrval1 TEXT," +
											"defstrval2 TEXT," +
											"defstrval3 TEXT," +
											"defstrval4 TEXT," +
											"defstrval5 TEXT," +
											"defprmcode TEXT);");
					    
						// merchtasks_poses, merchtasks_defval and merchtasks_notes have no primary
						// key and are tied to tasks through taskid.
						mDataBase.dropTable("merchtasks_poses");
						mDataBase.execSQL("CREATE TABLE IF NOT EXISTS merchtasks_poses " +
											"(taskid TEXT," +
											"taskcode INTEGER," +
											"opertype INTEGER," +
											"posid TEXT);");
					    
						mDataBase.dropTable("merchtasks_defval");
						mDataBase.execSQL("CREATE TABLE IF NOT EXISTS merchtasks_defval " +
											"(taskid TEXT," +
											"taskcode INTEGER," +
											"opertype INTEGER," +
											"posid TEXT," +
											"defquantity REAL," +
											"deffactqty REAL," +
											"defstate INTEGER," +
											"deftaskdate TEXT," +
											"deftasktime TEXT," +
											"deftasknote TEXT," +
											"defnumval1 REAL," +
											"defnumval2 REAL," +
											"defnumval3 REAL," +
											"defnumval4 REAL," +
											"defnumval5 REAL," +
											"defstrval1 TEXT," +
											"defstrval2 TEXT," +
											"defstrval3 TEXT," +
											"defstrval4 TEXT," +
											"defstrval5 TEXT," +
											"defprmcode TEXT);");
					    
						mDataBase.dropTable("merchtasks_notes");
						mDataBase.execSQL("CREATE TABLE IF NOT EXISTS merchtasks_notes " +
											"(noteid TEXT," +
											"taskid TEXT," +
											"title TEXT," +
											"note TEXT," +
											"sortline INTEGER);");
						
						// Пройдемся по полученному массиву и сконвертируем его в строку для запроса к серверу
						sb = new StringBuffer();
						
						for (int i = 0; i < arr.length; i++)
    	    			{
							@SuppressWarnings("unchecked")
							Map<String, Object> map1 = (Map<String, Object>) arr[i];
							
							if (sb.length() != 0)
								sb.append(",");
							
	    		            sb.append("'");
	    		            sb.append(map1.get("id").toString());
	    		            sb.append("'");
							
	    		            // Same batching as for the poses, with chunkSizeTasks: 60 ids give
	    		            // batches after the 25th and the 50th id and a remainder of 10.
	    		            if (((i + 1) % chunkSizeTasks == 0) && (i != 0))
	    		            {
	    		            	mapGetData.clear();
		                        mapGetData.put("taskid", sb.toString());
		                        
		                        // Параметры вызова метода
	    		            	Object[] XMLRPCParams14 = new Object[] {mapGetParams, mapGetData};
	                            // One taskid string drives four calls, for the tasks, their poses,
	                            // their default values and their notes, each inserted into its own
	                            // table.
	                            result = execXMLRPC("GetMerchTasksById", XMLRPCParams14);
	    		            	
				                Object[] _arr = (Object[])result;
				                mDataBase.insertIntoTable("merchtasks", _arr, true);

	    		            	Object[] XMLRPCParams15 = new Object[] {mapGetParams, mapGetData};
	                            result = execXMLRPC("GetMerchTasksPosesById", XMLRPCParams15);
	    		            	
				                _arr = (Object[])result;
				                mDataBase.insertIntoTable("merchtasks_poses", _arr, true);

				                Object[] XMLRPCParams16 = new Object[] {mapGetParams, mapGetData};
	                            result = execXMLRPC("GetMerchTasksDefValById", XMLRPCParams16);
	    		            	
				                _arr = (Object[])result;
				                mDataBase.insertIntoTable("merchtasks_defval", _arr, true);

				                Object[] XMLRPCParams17 = new Object[] {mapGetParams, mapGetData};
	                            result = execXMLRPC("GetMerchTasksNotesById", XMLRPCParams17);
	    		            	
				                _arr = (Object[])result;
				                mDataBase.insertIntoTable("merchtasks_notes", _arr, true);
				
				                publishProgress(getString(R.string.msg_UpdateNRecords, i + 1), null);
				
				                // стартуем по-новой
				                sb = new StringBuffer();
	    		            }
    	    			}
				
					    // остаток
					    if (sb.length() > 0)
					    {
					    	// The remainder batch makes the same four calls as a full batch.
					    	mapGetData.clear();
					    	mapGetData.put("taskid", sb.toString());
				        
					    	// Параметры вызова метода
					    	Object[] XMLRPCParams14 = new Object[] {mapGetParams, mapGetData};
					    	result = execXMLRPC("GetMerchTasksById", XMLRPCParams14);
					    	
					    	Object[] _arr = (Object[])result;
					    	mDataBase.insertIntoTable("merchtasks", _arr, true);
					    
					    	Object[] XMLRPCParams15 = new Object[] {mapGetParams, mapGetData};
					    	result = execXMLRPC("GetMerchTasksPosesById", XMLRPCParams15);
					    	
					    	_arr = (Object[])result;
					    	mDataBase.insertIntoTable("merchtasks_poses", _arr, true);
					    
					    	Object[] XMLRPCParams16 = new Object[] {mapGetParams, mapGetData};
					    	result = execXMLRPC("GetMerchTasksDefValById", XMLRPCParams16);
					    	
					    	_arr = (Object[])result;
					    	mDataBase.insertIntoTable("merchtasks_defval", _arr, true);
					    	
					    	Object[] XMLRPCParams17 = new Object[] {mapGetParams, mapGetData};
						    result = execXMLRPC("GetMerchTasksNotesById", XMLRPCParams17);
	    		            	
				            _arr = (Object[])result;
				            mDataBase.insertIntoTable("merchtasks_notes", _arr, true);
					    }
						
						publishProgress(getString(R.string.msg_UpdateNRecords, arr.length), null);
						// **********************************************************************************************************************************************************
						
						// *************************************************** Merchs' Memos ****************************************************************************************
						
						publishProgress(getString(R.string.msg_ImportData, "PosesMemo"), null);
						Object[] XMLRPCParams18 = new Object[] {mapGetParams};
						result = execXMLRPC("GetPosesMemo", XMLRPCParams18);
						
						arr = (Object[])result;
						
						publishProgress(getString(R.string.msg_ReturNRecords, arr.length), null);
						
						mDataBase.dropTable("poses_memo");
						mDataBase.execSQL("CREATE TABLE IF NOT EXISTS poses_memo " +
					                                    "(memoid TEXT PRIMARY KEY," +
					                                    "posid TEXT," +
					                                    "memotext TEXT," +
					                                    "createdate TEXT);");
						
						processedRecs = mDataBase.insertIntoTable("poses_memo", arr, false);
						
						publishProgress(getString(R.string.msg_UpdateNRecords, processedRecs), null);
						// **********************************************************************************************************************************************************
						
						// *************************************************** Merchs' Balances **************************************************************************************
						
						publishProgress(getString(R.string.msg_ImportData, "PosesBalance"), null);
						Object[] XMLRPCParams19 = new Object[] {mapGetParams};
						result = execXMLRPC("GetPosesBalance", XMLRPCParams19);
						
						arr = (Object[])result;
						
						publishProgress(getString(R.string.msg_ReturNRecords, arr.length), null);
						
						mDataBase.dropTable("poses_balance");
						mDataBase.execSQL("CREATE TABLE IF NOT EXISTS poses_balance " +
					                                    "(balanceid TEXT PRIMARY KEY," +
					                                    "posid TEXT," +
					                                    "docnumber TEXT," +
					                                    "doctype TEXT," +
					                                    "date DATE," +
					                                    "pmtdue DATE," +
					                                    "highlite INTEGER," +
					                                    "received REAL," +
					                                    "total REAL," +
					                                    "notes TEXT);");
						
						processedRecs = mDataBase.insertIntoTable("poses_balance", arr, false);
						
						publishProgress(getString(R.string.msg_UpdateNRecords, processedRecs), null);
						// **********************************************************************************************************************************************************
						
						// ********************************** STOCK ITEMS Data - VAT, Categories, Items, Discount Limits, Special Prices, Price Lists *************************
						
						publishProgress(getString(R.string.msg_ImportData, "StockVAT"), null);
						Object[] XMLRPCParams20 = new Object[] {mapGetParams};
						result = execXMLRPC("GetStockVAT", XMLRPCParams20);
						
						arr = (Object[])result;
						
						publishProgress(getString(R.string.msg_ReturNRecords, arr.length), null);
						
						// Each reference table from here on follows the same pattern: log, call,
						// log the row count, drop, create, insert, log the inserted count.
						mDataBase.dropTable("stock_vat");
						mDataBase.execSQL("CREATE TABLE IF NOT EXISTS stock_vat " +
					                                    "(vatid TEXT PRIMARY KEY," +
					                                    "desc TEXT," +
					                                    "code TEXT," +
					                                    "rate FLOAT);");
						
						processedRecs = mDataBase.insertIntoTable("stock_vat", arr, false);
						
						publishProgress(getString(R.string.msg_UpdateNRecords, processedRecs), null);
						// **********************************************************************************************************************************************************
						
						publishProgress(getString(R.string.msg_ImportData, "StockCategories"), null);
						Object[] XMLRPCParams21 = new Object[] {mapGetParams};
						result = execXMLRPC("GetStockCategories", XMLRPCParams21);
						
						arr = (Object[])result;
						
						publishProgress(getString(R.string.msg_ReturNRecords, arr.length), null);
						
						mDataBase.dropTable("stock_categories");
						mDataBase.execSQL("CREATE TABLE IF NOT EXISTS stock_categories " +
					                                    "(categoryid TEXT PRIMARY KEY," +
					                                    "code TEXT," +
					                                    "name TEXT);");
						
						processedRecs = mDataBase.insertIntoTable("stock_categories", arr, false);
						
						publishProgress(getString(R.string.msg_UpdateNRecords, processedRecs), null);
						// **********************************************************************************************************************************************************
						
						publishProgress(getString(R.string.msg_ImportData, "Stock"), null);
						Object[] XMLRPCParams22 = new Object[] {mapGetParams};
						result = execXMLRPC("GetStockBase", XMLRPCParams22);
						
						arr = (Object[])result;
						
						publishProgress(getString(R.string.msg_ReturNRecords, arr.length), null);
						
						mDataBase.dropTable("stock");
						mDataBase.execSQL("CREATE TABLE IF NOT EXISTS stock " +
					                                    "(stockid TEXT PRIMARY KEY," +
					                                    "code TEXT," +
					                                    "desc TEXT," +
					                                    "categoryid TEXT," +
					                                    "analcode TEXT," +
					                                    "vatid TEXT," +
					                                    "vatvalue FLOAT," +
					                                    "price FLOAT," +
					                                    "price2 FLOAT," +
					                                    "price3 FLOAT," +
					                                    "quantity FLOAT," +
					                                    "factqty FLOAT," +
					                                    "packsize FLOAT," +
					                                    "packdesc TEXT," +
		                                    			"units TEXT," +
					                                    "type TEXT," +
		                                    			"sortline TEXT);");
						
						processedRecs = mDataBase.insertIntoTable("stock", arr, false);
						
						publishProgress(getString(R.string.msg_UpdateNRecords, processedRecs), null);
						// **********************************************************************************************************************************************************
						
						publishProgress(getString(R.string.msg_ImportData, "StockDiscountLimit"), null);
						Object[] XMLRPCParams23 = new Object[] {mapGetParams};
						result = execXMLRPC("GetStockDiscountLimit", XMLRPCParams23);
						
						arr = (Object[])result;
						
						publishProgress(getString(R.string.msg_ReturNRecords, arr.length), null);
						
						mDataBase.dropTable("stock_dsclimit");
						mDataBase.execSQL("CREATE TABLE IF NOT EXISTS stock_dsclimit " +
					                                    "(id TEXT PRIMARY KEY," +
					                                    "stockid TEXT," +
					                                    "dsc_type INTEGER," +
					                                    "dsc_val FLOAT," +
					                                    "dsc_type_2 INTEGER," +
					                                    "dsc_val_2 FLOAT," +
					                                    "dsc_type_3 INTEGER," +
					                                    "dsc_val_3 FLOAT," +
					                                    "mrk_type INTEGER," +
					                                    "mrk_val FLOAT," +
					                                    "mrk_type_2 INTEGER," +
					                                    "mrk_val_2 FLOAT," +
					                                    "mrk_type_3 INTEGER," +
					                                    "mrk_val_3 FLOAT);");
						
						processedRecs = mDataBase.insertIntoTable("stock_dsclimit", arr, false);
						
						publishProgress(getString(R.string.msg_UpdateNRecords, processedRecs), null);
						// **********************************************************************************************************************************************************
						
						publishProgress(getString(R.string.msg_ImportData, "StockSpecialPrice"), null);
						Object[] XMLRPCParams24 = new Object[] {mapGetParams};
						result = execXMLRPC("GetStockSpecPrice", XMLRPCParams24);
						
						arr = (Object[])result;
						
						publishProgress(getString(R.string.msg_ReturNRecords, arr.length), null);
						
						// The three special-price forms come from separate methods and go into
						// separate tables with identical schemas; the price-list-by-category and
						// by-poses tables below do the same.
						mDataBase.dropTable("stock_spec_price");
						mDataBase.execSQL("CREATE TABLE IF NOT EXISTS stock_spec_price " +
					                                    "(id TEXT PRIMARY KEY," +
					                                    "posid TEXT," +
					                                    "stockid TEXT," +
					                                    "supplierid TEXT," +
					                                    "price FLOAT);");
						
						processedRecs = mDataBase.insertIntoTable("stock_spec_price", arr, false);
						
						publishProgress(getString(R.string.msg_UpdateNRecords, processedRecs), null);
						// **********************************************************************************************************************************************************
						
						publishProgress(getString(R.string.msg_ImportData, "StockSpecialPrice (form 2)"), null);
						Object[] XMLRPCParams25 = new Object[] {mapGetParams};
						result = execXMLRPC("GetStockSpecPriceForm2", XMLRPCParams25);
						
						arr = (Object[])result;
						
						publishProgress(getString(R.string.msg_ReturNRecords, arr.length), null);
						
						mDataBase.dropTable("stock_spec_price_f2");
						mDataBase.execSQL("CREATE TABLE IF NOT EXISTS stock_spec_price_f2 " +
					                                    "(id TEXT PRIMARY KEY," +
					                                    "posid TEXT," +
					                                    "stockid TEXT," +
					                                    "supplierid TEXT," +
					                                    "price FLOAT);");
						
						processedRecs = mDataBase.insertIntoTable("stock_spec_price_f2", arr, false);
						
						publishProgress(getString(R.string.msg_UpdateNRecords, processedRecs), null);
						// **********************************************************************************************************************************************************
						
						publishProgress(getString(R.string.msg_ImportData, "StockSpecialPrice (form 3)"), null);
						Object[] XMLRPCParams26 = new Object[] {mapGetParams};
						result = execXMLRPC("GetStockSpecPriceForm3", XMLRPCParams26);
						
						arr = (Object[])result;
						
						publishProgress(getString(R.string.msg_ReturNRecords, arr.length), null);
						
						mDataBase.dropTable("stock_spec_price_f3");
						mDataBase.execSQL("CREATE TABLE IF NOT EXISTS stock_spec_price_f3 " +
					                                    "(id TEXT PRIMARY KEY," +
					                                    "posid TEXT," +
					                                    "stockid TEXT," +
					                                    "supplierid TEXT," +
					                                    "price FLOAT);");
						
						processedRecs = mDataBase.insertIntoTable("stock_spec_price_f3", arr, false);

						publishProgress(getString(R.string.msg_UpdateNRecords, processedRecs), null);
						// **********************************************************************************************************************************************************
						
						publishProgress(getString(R.string.msg_ImportData, "PriceLists"), null);
						Object[] XMLRPCParams27 = new Object[] {mapGetParams};
						result = execXMLRPC("GetStockPriceLists", XMLRPCParams27);
						
						arr = (Object[])result;
						
						publishProgress(getString(R.string.msg_ReturNRecords, arr.length), null);
						
						mDataBase.dropTable("stock_price_lists");
						mDataBase.execSQL("CREATE TABLE IF NOT EXISTS stock_price_lists " +
					                                    "(pricelistid TEXT PRIMARY KEY," +
					                                    "code TEXT," +
					                                    "desc TEXT);"); 

						processedRecs = mDataBase.insertIntoTable("stock_price_lists", arr, false);
						
						publishProgress(getString(R.string.msg_UpdateNRecords, processedRecs), null);
						// **********************************************************************************************************************************************************
						
						publishProgress(getString(R.string.msg_ImportData, "PriceListValues"), null);
						Object[] XMLRPCParams28 = new Object[] {mapGetParams};
						result = execXMLRPC("GetStockPriceListValues", XMLRPCParams28);
						
						arr = (Object[])result;
						
						publishProgress(getString(R.string.msg_ReturNRecords, arr.length), null);
						
						mDataBase.dropTable("stock_price_list_values");
						mDataBase.execSQL("CREATE TABLE IF NOT EXISTS stock_price_list_values " +
					                                    "(id TEXT PRIMARY KEY," +
					                                    "pricelistid TEXT," +
					                                    "stockid TEXT," +
					                                    "supplierid TEXT," +
					                                    "price FLOAT);");
						
						processedRecs = mDataBase.insertIntoTable("stock_price_list_values", arr, false);
						
						publishProgress(getString(R.string.msg_UpdateNRecords, processedRecs), null);
						// **********************************************************************************************************************************************************
						
						publishProgress(getString(R.string.msg_ImportData, "StockPriceListsByCategory"), null);
						Object[] XMLRPCParams29 = new Object[] {mapGetParams};
						result = execXMLRPC("GetStockPriceListsByCategory", XMLRPCParams29);
						
						arr = (Object[])result;
						
						publishProgress(getString(R.string.msg_ReturNRecords, arr.length), null);
						
						mDataBase.dropTable("stock_price_lists_category");
						mDataBase.execSQL("CREATE TABLE IF NOT EXISTS stock_price_lists_category " +
					                                    "(id TEXT PRIMARY KEY," +
					                                    "categoryid TEXT," +
					                                    "posid TEXT," +
					                                    "pricelistid TEXT);"); 

						processedRecs = mDataBase.insertIntoTable("stock_price_lists_category", arr, false);
						
						publishProgress(getString(R.string.msg_UpdateNRecords, processedRecs), null);
						// **********************************************************************************************************************************************************
						
						publishProgress(getString(R.string.msg_ImportData, "StockPriceListsByCategory (form 2)"), null);
						Object[] XMLRPCParams30 = new Object[] {mapGetParams};
						result = execXMLRPC("GetStockPriceListsByCategoryForm2", XMLRPCParams30);
						
						arr = (Object[])result;
						
						publishProgress(getString(R.string.msg_ReturNRecords, arr.length), null);
						
						mDataBase.dropTable("stock_price_lists_category_f2");
						mDataBase.execSQL("CREATE TABLE IF NOT EXISTS stock_price_lists_category_f2 " +
					                                    "(id TEXT PRIMARY KEY," +
					                                    "categoryid TEXT," +
					                                    "posid TEXT," +
					                                    "pricelistid TEXT);"); 

						processedRecs = mDataBase.insertIntoTable("stock_price_lists_category_f2", arr, false);
						
						publishProgress(getString(R.string.msg_UpdateNRecords, processedRecs), null);
						// **********************************************************************************************************************************************************
						
						publishProgress(getString(R.string.msg_ImportData, "StockPriceListsByCategory (form 3)"), null);
						Object[] XMLRPCParams31 = new Object[] {mapGetParams};
						result = execXMLRPC("GetStockPriceListsByCategoryForm3", XMLRPCParams31);
						
						arr = (Object[])result;
						
						publishProgress(getString(R.string.msg_ReturNRecords, arr.length), null);
						
						mDataBase.dropTable("stock_price_lists_category_f3");
						mDataBase.execSQL("CREATE TABLE IF NOT EXISTS stock_price_lists_category_f3 " +
					                                    "(id TEXT PRIMARY KEY," +
					                                    "categoryid TEXT," +
					                                    "posid TEXT," +
					                                    "pricelistid TEXT);"); 

						processedRecs = mDataBase.insertIntoTable("stock_price_lists_category_f3", arr, false);
						
						publishProgress(getString(R.string.msg_UpdateNRecords, processedRecs), null);
						// **********************************************************************************************************************************************************

						publishProgress(getString(R.string.msg_ImportData, "StockPriceListsByPoses"), null);
						Object[] XMLRPCParams32 = new Object[] {mapGetParams};
						result = execXMLRPC("GetStockPriceListsByPoses", XMLRPCParams32);
						
						arr = (Object[])result;
						
						publishProgress(getString(R.string.msg_ReturNRecords, arr.length), null);
						
						mDataBase.dropTable("stock_price_lists_poses");
						mDataBase.execSQL("CREATE TABLE IF NOT EXISTS stock_price_lists_poses " +
					                                    "(id TEXT PRIMARY KEY," +
					                                    "posid TEXT," +
					                                    "pricelistid TEXT," +
					                                    "dsc_type INTEGER," +
					                                    "dsc_val FLOAT," +
					                                    "mrk_type INTEGER," +
					                                    "mrk_val FLOAT);"); 

						processedRecs = mDataBase.insertIntoTable("stock_price_lists_poses", arr, false);
						
						publishProgress(getString(R.string.msg_UpdateNRecords, processedRecs), null);
						// **********************************************************************************************************************************************************
						
						publishProgress(getString(R.string.msg_ImportData, "StockPriceListsByPoses (form 2)"), null);
						Object[] XMLRPCParams33 = new Object[] {mapGetParams};
						result = execXMLRPC("GetStockPriceListsByPosesForm2", XMLRPCParams33);
						
						arr = (Object[])result;
						
						publishProgress(getString(R.string.msg_ReturNRecords, arr.length), null);
						
						mDataBase.dropTable("stock_price_lists_poses_f2");
						mDataBase.execSQL("CREATE TABLE IF NOT EXISTS stock_price_lists_poses_f2 " +
					                                    "(id TEXT PRIMARY KEY," +
					                                    "posid TEXT," +
					                                    "pricelistid TEXT," +
					                                    "dsc_type INTEGER," +
					                                    "dsc_val FLOAT," +
					                                    "mrk_type INTEGER," +
					                                    "mrk_val FLOAT);"); 

						processedRecs = mDataBase.insertIntoTable("stock_price_lists_poses_f2", arr, false);
						
						publishProgress(getString(R.string.msg_UpdateNRecords, processedRecs), null);
						// **********************************************************************************************************************************************************
						
						publishProgress(getString(R.string.msg_ImportData, "StockPriceListsByPoses (form 3)"), null);
						Object[] XMLRPCParams34 = new Object[] {mapGetParams};
						result = execXMLRPC("GetStockPriceListsByPosesForm3", XMLRPCParams34);
						
						arr = (Object[])result;
						
						publishProgress(getString(R.string.msg_ReturNRecords, arr.length), null);
						
						mDataBase.dropTable("stock_price_lists_poses_f3");
						mDataBase.execSQL("CREATE TABLE IF NOT EXISTS stock_price_lists_poses_f3 " +
					                                    "(id TEXT PRIMARY KEY," +
					                                    "posid TEXT," +
					                                    "pricelistid TEXT," +
					                                    "dsc_type INTEGER," +
					                                    "dsc_val FLOAT," +
					                                    "mrk_type INTEGER," +
					                                    "mrk_val FLOAT);"); 

						processedRecs = mDataBase.insertIntoTable("stock_price_lists_poses_f3", arr, false);
						
						publishProgress(getString(R.string.msg_UpdateNRecords, processedRecs), null);
						// **********************************************************************************************************************************************************
						
						publishProgress(getString(R.string.msg_ImportData, "OrdersForms"), null);
						Object[] XMLRPCParams35 = new Object[] {mapGetParams};
						result = execXMLRPC("GetOrdersForms", XMLRPCParams35);
						
						arr = (Object[])result;
						
						publishProgress(getString(R.string.msg_ReturNRecords, arr.length), null);
						
						mDataBase.dropTable("orders_form");
						mDataBase.execSQL("CREATE TABLE IF NOT EXISTS orders_form " +
					                                    "(id TEXT PRIMARY KEY," +
					                                    "code INTEGER," +
					                                    "name TEXT);");

						processedRecs = mDataBase.insertIntoTable("orders_form", arr, false);
						
						publishProgress(getString(R.string.msg_UpdateNRecords, processedRecs), null);
						// **********************************************************************************************************************************************************
						
						current_stage = IMPORT_STAGE_DATA_ACCEPTED;
						
						// From here on the reference data counts as accepted, so a failure of the
						// SMS call no longer clears user data.
						publishProgress(getString(R.string.msg_ImportData, "UserSms"), null);
						Object[] XMLRPCParams36 = new Object[] {mapGetParams};
						result = execXMLRPC("GetUserSms", XMLRPCParams36);
						
						arr = (Object[])result;
						
						publishProgress(getString(R.string.msg_ReturNRecords, arr.length), null);
						
						mDataBase.dropTable("users_sms");
						mDataBase.execSQL("CREATE TABLE IF NOT EXISTS users_sms " +
					                                    "(smsid TEXT PRIMARY KEY," +
					                                    "smscode TEXT," +
					                                    "smsdt TEXT," +
					                                    "smssubject TEXT," +
					                                    "smstext TEXT," +
					                                    "smsstate INTEGER);");
						
						processedRecs = mDataBase.insertIntoTable("users_sms", arr, false);
						
						publishProgress(getString(R.string.msg_UpdateNRecords, processedRecs), null);
						
						current_stage = IMPORT_STAGE_SMS_ACCEPTED;
					} else
						if (processedRecs > 0)
							showLoginAlert = true;
					
					// Also reached when the agent was not found; then only the users table has
					// changed. The login alert is raised only if the users list was non-empty,
					// since an empty list is already reported as an error.
					publishProgress(getString(R.string.msg_StopImport), null);
				}
			} catch (XMLRPCFault e)
			{
				publishProgress(getString(R.string.err_XMLRPCFault), e.getMessage());
				
				// A failure between replacing the users table and finishing the reference data
				// clears the user data; failures at other stages leave it.
				if (current_stage == IMPORT_STAGE_USER_ACCEPTED)
					mDataBase.clearUserData();
				
				showErrorAlert = true;
			} catch (XMLRPCException e)
			{
				Throwable cause = e.getCause();
				
				if (cause instanceof HttpHostConnectException)
					publishProgress(getString(R.string.err_HttpHostConnectException), e.getMessage());
				else if (cause instanceof SocketTimeoutException)
					publishProgress(getString(R.string.err_SocketTimeoutException), e.getMessage());
				else
					publishProgress(getString(R.string.err_XMLRPCException), e.getMessage());
				
				if (current_stage == IMPORT_STAGE_USER_ACCEPTED)
					mDataBase.clearUserData();
				
				showErrorAlert = true;
			} catch (Exception e)
			{
				// Server calls here go through execXMLRPC, whose final failure is a plain
				// Exception, so it lands in this generic catch with the comms-failed message.
				publishProgress(getString(R.string.err_UnknownException), e.toString());
				
				if (current_stage == IMPORT_STAGE_USER_ACCEPTED)
					mDataBase.clearUserData();
				
				showErrorAlert = true;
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
			// Same setup as in the export task. When it follows an export, that export's
			// onPostExecute has already released the lock and cleared the flag.
			super.onPreExecute();
			
			//-----------------------------------------------------------------------------------------------------------------------------//
			if (mWL != null)
	    		mWL.acquire();
			//-----------------------------------------------------------------------------------------------------------------------------//

			sStartTransferFlag = true;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// Releases the wake lock and ends the transfer before deciding how the sync ends.
			super.onPostExecute(result);
			
			//-----------------------------------------------------------------------------------------------------------------------------//
			if (mWL != null)
	    		mWL.release();
			//-----------------------------------------------------------------------------------------------------------------------------//
			
			sStartTransferFlag = false;

			// WiFi is switched off before the destroyed check, so WiFi that this sync switched on
			// goes off even when the activity is gone.
			if (sWiFiNeedConnectFlag && sSpNetType.getSelectedItemPosition() == SERVER_WIFI)
			{
				sWiFiFlag = false;
        		swichWiFi();
			}
			if (mDestroyed) { closeDBIfIdle(); return; }
			
			// In auto-start mode the sync ends by finishing the activity, either at once or when
			// an alert is dismissed; otherwise the controls come back.
			if (sUseAutoStartFlag)
				sFinishAfterSyncFlag = true;
			else
			{
				sFinishAfterSyncFlag = false;
				
				setGuiEnabled(true);
			}
			
			// showLoginAlert does not count as a failure for the status colors.
			if (showErrorAlert || showLicenseAlert || showVersionAlert)
				logStatus(SYNC_STATUS_FAILURE);
			else
				logStatus(SYNC_STATUS_OK);
			
			// Finishes at once only when there is no alert to show. With an alert, its button
			// finishes the activity, because sFinishAfterSyncFlag is set.
			if (sFinishAfterSyncFlag && !(showErrorAlert || showLicenseAlert || showVersionAlert || showLoginAlert))
				finishSync(); 
			
			// Several alerts can be shown in turn, each as its own dialog.
			if (showLoginAlert)
				showAlert(getString(R.string.msg_ReLoginUser));
			
			if (showLicenseAlert)
				showAlert(getString(R.string.msg_BedLicense));
			
			if (showVersionAlert)
				showAlert(getString(R.string.msg_BedVersion));
			
			if (showErrorAlert)
				showErrorAlert();
		}
		
		private boolean checkCurrentUser()
		{
			// Returns true when the users table holds a row whose userid equals DBMain.sAgentId.
			// For the four demo server addresses, autoLoginUser runs first.
			boolean isCurrUserAllowed = false;
			
			// The addresses are compared case-insensitively with the trimmed DataServerUrl that
			// doImport read.
			if (DataServerUrl.equalsIgnoreCase(getString(R.string.demo_sync_url_1_ru)) ||
				DataServerUrl.equalsIgnoreCase(getString(R.string.demo_sync_url_2_ru)) ||
				DataServerUrl.equalsIgnoreCase(getString(R.string.demo_sync_url_1_en)) ||
				DataServerUrl.equalsIgnoreCase(getString(R.string.demo_sync_url_2_en)))
				mDataBase.autoLoginUser();
		
			// проверяем имя зарегистрированного пользователя
			Cursor cursorUsers = mDataBase.querySQL("SELECT * FROM users WHERE userid = '" + escapeSql(DBMain.sAgentId) + "'");
			
			if (cursorUsers.getCount() > 0)
				isCurrUserAllowed = true;
			
			cursorUsers.close();
			
			return isCurrUserAllowed;
		}
		
		/**
		 * Same retry loop as the export task's: up to IMPORT_DATA_TRIES attempts one second apart,
		 * each failure logged, and then a plain Exception with the comms-failed message.
		 */
		private Object execXMLRPC(String method, Object[] params) throws Exception
		{
			int tries_cnt = 0;
			
			while (true)
			{
				Object result = null;
				tries_cnt++;
			
				try
				{
					if (tries_cnt > 1)
						publishProgress("" + method + "( " + String.valueOf(tries_cnt) + " )", null);
					
					result = sClientXMLRPC.callEx(method, params);
					
					return result;
				} catch (XMLRPCFault e)
				{
					publishProgress(getString(R.string.err_XMLRPCFault), e.getMessage());
				} catch (XMLRPCException e)
				{
					Throwable cause = e.getCause();
					
					if (cause instanceof HttpHostConnectException)
						publishProgress(getString(R.string.err_HttpHostConnectException), e.getMessage());
					else if (cause instanceof SocketTimeoutException)
						publishProgress(getString(R.string.err_SocketTimeoutException), e.getMessage());
					else
						publishProgress(getString(R.string.err_XMLRPCException), e.getMessage());
				} catch (Exception e)
				{
					publishProgress(getString(R.string.err_UnknownException), e.toString());
				}
				
				// After 60 failures the import ends through the generic catch in doInBackground,
				// which also clears the user data if the stage calls for it.
				if (tries_cnt >= IMPORT_DATA_TRIES)
					throw new Exception(getString(R.string.msg_ImportData_Comms_Failed));
				else
				{
					Thread.sleep(1000);
				}
			}
		}
	}
	
	/**
	 * Пишем в лог информацию об операциях экспорта и импорта при синхронизации с сервером
	 */
	private void log(String msg, String error)
	{
		// Each entry starts with the local time in yyyy-MM-dd HH:mm:ss form followed by two
		// spaces.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		sTvSyncLog.append(sdf.format(new Date()) + "  ");
		
		// A null error gives one line. With an error, the message is followed by a second line
		// that starts with ERROR:.
		if (error == null)
		{
			sTvSyncLog.append(msg + "\n");
			
			// Scrolling is posted so that it runs after the appended text has been laid out, and
			// the bottom it scrolls to includes the new line.
			sTvSyncLogScroll.post(new Runnable()
            {
                public void run()
                {
                	sTvSyncLogScroll.fullScroll(View.FOCUS_DOWN);
                }
            });
		} else
		{
			sTvSyncLog.append(msg + " ");
			sTvSyncLog.append("\nERROR: " + error + "\n");
			
			sTvSyncLogScroll.post(new Runnable()
            {
                public void run()
                {
                	sTvSyncLogScroll.fullScroll(View.FOCUS_DOWN);
                }
            });
		}
	}
	
	/**
	 * Выводим информацию о результате синхронизации с сервером
	 */
	private void logStatus(int status)
	{
		// Success and failure get different background colors with black text. startSync restores
		// white on black for the next run.
		if (status == SYNC_STATUS_OK)
		{
			sTvSyncLog.setBackgroundColor(Color.rgb(154,255,154));
	        sTvSyncLog.setTextColor(Color.rgb(0,0,0));
		} else if (status == SYNC_STATUS_FAILURE)
		{
			sTvSyncLog.setBackgroundColor(Color.rgb(255,182,193));
	        sTvSyncLog.setTextColor(Color.rgb(0,0,0));
		}
	}
	
	/**
	 * Выводим сообщение пользователю по итогам синхронизации
	 */
	private void showAlert(String msg)
	{
		// The message is parsed as HTML. The dialog's message view, found by android.R.id.message
		// after show(), gets LinkMovementMethod so that links in the text can be tapped.
		TextView msgTextView = (TextView)new AlertDialog.Builder(this).setMessage(Html.fromHtml(msg))
		        .setTitle(android.R.string.dialog_alert_title)
		        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		        {
		            public void onClick(DialogInterface dialog, int id)
		            {
		                dialog.dismiss();
		                
		                // The dialog cannot be cancelled, so this button is the only way out; in
		                // auto-start mode it also ends the activity.
		                if (sFinishAfterSyncFlag)
		                	finishSync();
		            }
		        })
				.setCancelable(false)
		        .show().findViewById(android.R.id.message);
				
		msgTextView.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	private void showErrorAlert()
	{
		// Offers OK or sending the sync log. Both buttons dismiss the dialog and, when
		// sFinishAfterSyncFlag is set, finish the activity.
		new AlertDialog.Builder(this).setMessage(R.string.msg_syncWithError)
			.setTitle(android.R.string.dialog_alert_title)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
					
					if (sFinishAfterSyncFlag)
						finishSync();
				}
			})
			.setNegativeButton(R.string.lb_send_log, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// Mail body: a subject line with the device id and app version string, the
					// server URL, the agent's three info values when all are non-null, and then
					// the full log text.
					StringBuilder log = new StringBuilder();
					
					log.append(getString(R.string.mail_subj_syncWithError, hwid + " (" + getString(R.string.version_string) + ")"))
						.append("\r\n");
					
					log.append(getString(R.string.mail_text_syncWithError_2))
						.append(DataServerUrl)
						.append("\r\n");
					
					// getAgentInfo is called again for each value; all three must be non-null for
					// the agent block to be added.
					if (mDataBase.getAgentInfo()[0] != null &&
							mDataBase.getAgentInfo()[1] != null &&
							mDataBase.getAgentInfo()[2] != null)
						log.append(getString(R.string.mail_text_syncWithError_1)).append("\r\n")
							.append(mDataBase.getAgentInfo()[0]).append("\r\n")
							.append(mDataBase.getAgentInfo()[1]).append("\r\n")
							.append(mDataBase.getAgentInfo()[2]).append("\r\n");
					
					log.append("\r\n\r\n")
						.append(sTvSyncLog.getText().toString());
					
					// ACTION_SEND with text/plain lets the user pick any app that accepts text;
					// the chooser title is the version string.
					Intent sendTo = new Intent(Intent.ACTION_SEND);
					sendTo.setType("text/plain");
					sendTo.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subj_syncWithError, hwid + " (" + getString(R.string.version_string) + ")"));
					sendTo.putExtra(Intent.EXTRA_TEXT, log.toString());
					startActivity(Intent.createChooser(sendTo, getString(R.string.version_string)));
					
					dialog.dismiss();
					
					if (sFinishAfterSyncFlag)
						finishSync();
				}
			})
			.setCancelable(false)
			.show();
	}
	
	/**
	 * Экранируем кавычки в значении, подставляемом в SQL-запрос
	 */
	private static String escapeSql(String value)
	{
		// Example: it's becomes it''s, which SQLite reads back as the original text inside single
		// quotes; null stays null.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Число из REAL/FLOAT-колонки со всеми знаками (Cursor.getString оставляет только шесть)
	 */
	private static String getRealString(Cursor cursor, String column)
	{
		// A null or blank value is returned unchanged. Otherwise the column is read as a double
		// and printed in plain notation without trailing zeros: 12.50 gives 12.5, 100.0 gives 100
		// rather than 1E+2, and 1234.56789 keeps all its digits.
		int index = cursor.getColumnIndex(column);
		String value = cursor.getString(index);
		return value == null || value.trim().length() == 0 ? value : BigDecimal.valueOf(cursor.getDouble(index)).stripTrailingZeros().toPlainString();
	}
	
	/**
	 * Проверяем наличие данных для экспорта
	 */
	private boolean existForExport()
	{
		// Checks, in turn, each kind of pending data the export steps look for, and stops querying
		// at the first table with a pending row, since each block runs only while exist is false.
		boolean exist = false;
		
		// 0. позиционные операции
		if (!exist)
		{
			// Any row counts here, because rows of this table are deleted once the server accepts
			// them.
			Cursor cursorExist = mDataBase.querySQL("SELECT * FROM operation_poses_location");
			
			if (cursorExist.getCount() > 0)
				exist = true;
			
			cursorExist.close();
		}
		
		// 1. маршрутные операции
		if (!exist)
		{
			Cursor cursorExist = mDataBase.querySQL("SELECT * FROM operations_route_head WHERE workstate = 0");
			
			if (cursorExist.getCount() > 0)
				exist = true;
			
			cursorExist.close();
		}
		
		// 1. позиционные операции
		if (!exist)
		{
			Cursor cursorExist = mDataBase.querySQL("SELECT * FROM operations_location_head WHERE workstate = 0");
			
			if (cursorExist.getCount() > 0)
				exist = true;
			
			cursorExist.close();
		}
		
		// 2. позиционные операции
		if (!exist)
		{
			Cursor cursorExist = mDataBase.querySQL("SELECT * FROM operations_doc_head WHERE workstate = 0");
			
			if (cursorExist.getCount() > 0)
				exist = true;
			
			cursorExist.close();
		}
		
		// 3. дополнительные операции
		if (!exist)
		{
			Cursor cursorExist = mDataBase.querySQL("SELECT * FROM posattr_doc_head WHERE workstate = 0");
			
			if (cursorExist.getCount() > 0)
				exist = true;
			
			cursorExist.close();
		}
		
		// 4. дополнительные файлы к документам
		if (!exist)
		{
			// Files and barcodes count only when their head is already exported, matching the
			// joins in the export steps.
			Cursor cursorExist = mDataBase.querySQL(
					"SELECT * " +
					"FROM operations_doc_extfiles f, operations_doc_head o " +
					"WHERE o.docid = f.docid " +
					  "and o.workstate = 1 " +   // уже выгруженые документы
					  "and f.workstate = 0");    // дополнительные файлы, которые не выгружали еще
			
			if (cursorExist.getCount() > 0)
				exist = true;
			
			cursorExist.close();
		}
		
		// 5. ШК к выгруженным документам
		if (!exist)
		{
			Cursor cursorExist = mDataBase.querySQL(
					"SELECT * " +
					"FROM operations_doc_stockbrcodes f, operations_doc_head o " +
					"WHERE o.docid = f.docid " +
					  "and o.workstate = 1 " +   // уже выгруженые документы
					  "and f.workstate = 0");    // ШК к выгруженым документам
			
			if (cursorExist.getCount() > 0)
				exist = true;
			
			cursorExist.close();
		}
		
		return exist;
	}
	
	/**
	 * Метод приводит входящий поток данных в форму byte массива
	 */
	private byte[] stream2array(InputStream is) throws IOException
	{
		// Copies the stream in reads of up to 1024 bytes until read returns -1, then closes it; an
		// empty file gives an empty array.
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		int len = 0;
		byte[] buffer = new byte[1024];
		
		while ((len = is.read(buffer)) != -1)
		    byteBuffer.write(buffer, 0, len);
		
		is.close(); 
		
		return byteBuffer.toByteArray();
	}
	
	/**
	 * Метод создаёт MD5-сумму.
	 */
	private String makeMD5(byte[] data) throws NoSuchAlgorithmException
	{
		MessageDigest md5sum;
		
		md5sum = MessageDigest.getInstance("MD5");
		md5sum.update(data);
		
		// Переводим хэш в hex-форму.
		StringBuilder sb = new StringBuilder();
		
		for (byte digestByte : md5sum.digest())
		{
			// The mask turns a negative byte into 0 to 255 before formatting. Values below 16 give
			// one hex digit, so a 0 is added: byte 0x0A becomes 0a, and the 16 digest bytes always
			// give 32 characters.
			String hex = Integer.toHexString(digestByte & 0xFF);
			
			if (hex.length() == 1)
			{
				sb.append('0');
			}
			
			sb.append(hex);
		}
		
		return sb.toString();
	}
	
	/**
	 * Метод разборки лицензии на дату и hwid
	 */
	public boolean testLicense(String licStr)
	{
		// An empty license string fails at once.
		if (licStr.length() == 0)
			return false;

		// Any exception in decoding, decryption or parsing ends in the empty catch below, and the
		// result is false.
		try
		{
			// The license is decrypted with the public key of the X.509 certificate stored
			// Base64-encoded in a string resource, so only a license made with the matching
			// private key decrypts.
			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			byte[] encodedCertificate = Base64.decode(getString(R.string.open_ssl_public_cert), Base64.DEFAULT);
			InputStream is = new ByteArrayInputStream(encodedCertificate);

			X509Certificate cert = (X509Certificate) cf.generateCertificate(is);
			PublicKey publicKey = cert.getPublicKey();

			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, publicKey);
			
			// The license is Base64-decoded and then decrypted. A padding or key mismatch throws,
			// which the catch turns into false.
			byte[] decryptedText = cipher.doFinal(Base64.decode(licStr, Base64.DEFAULT));	// Расшифровываем лицензию
			
			// A decrypted text shorter than 12 bytes is rejected before parsing.
			if (decryptedText.length < 12)
				return false;
			
			// The plaintext is split on commas. The first field is a device id or the universal
			// string; the second is an end date with year, month and day separated by hyphens.
			String[] decryptedLicense = new String(decryptedText).split("\\,");
			
			if (decryptedLicense.length < 2)
				return false;
			
			// Both comparisons ignore case, and the universal string matches any device.
			if (!decryptedLicense[0].equalsIgnoreCase(getString(R.string.universal_string)) &&
				!hwid.equalsIgnoreCase(decryptedLicense[0]))
				return false;
			
			// An all-zero date in that form means the license does not expire.
			if (decryptedLicense[1].equalsIgnoreCase(new String("0000-00-00")))
				return true;
			
			String[] date = decryptedLicense[1].split("\\-");
			
			if (date.length < 3)
				return false;
			
			// Если последняя дата операций позже текущей - проверочную дату берем
			// из операций, а не текущую системную.
			String maxOperDate = mDataBase.getMaxOperDate();
			
			// Calendar.MONTH counts from 0, which is why every parsed month below has 1 subtracted
			// before it is compared.
			Calendar currDate = Calendar.getInstance();
			
			int curryear 	= currDate.get(Calendar.YEAR);
			int currmonth 	= currDate.get(Calendar.MONTH);
			int currdate 	= currDate.get(Calendar.DATE);
			
			// If the latest operation date in the database is after today, it replaces today as
			// the check date. A value that does not split into three parts is ignored.
			if (maxOperDate.length() > 0)
			{
				String[] operDate = maxOperDate.split("\\-");
				
				if (operDate.length == 3 && isDateBefore(curryear, currmonth, currdate, Integer.parseInt(operDate[0].trim()), Integer.parseInt(operDate[1].trim()) - 1, Integer.parseInt(operDate[2].trim())))
				{
					curryear = Integer.parseInt(operDate[0].trim());
					currmonth = Integer.parseInt(operDate[1].trim()) - 1;
					currdate = Integer.parseInt(operDate[2].trim());
				}
			}
			
			// The license holds while its end date is not before the check date. Because
			// isDateBefore is strict, it is still valid on the end date itself.
			if (!isDateBefore(Integer.parseInt(date[0].trim()), Integer.parseInt(date[1].trim()) - 1, Integer.parseInt(date[2].trim()), curryear, currmonth, currdate))
				return true;
			else
				return false;
		} catch (Exception e)
		{
		}
		
		return false;
	}
	
	/**
	 * Проверка версии сервера и совместимости версии PDA
	 */
	public boolean testVersion(int version, int subversion, String pdaversion)
	{
		// The server has to report version 1 with subversion 62 or higher; for example, 1.61 fails
		// here before the app versions are compared.
		if (version != 1 || subversion < 62)
			return false;
		
		// pdaversion from the server and the app's version_index are each split on dots, and their
		// first three parts are compared as numbers read by Integer.decode. When all three are
		// equal, the method returns true.
		String[] pdaversionindex = pdaversion.split("\\.");
		String[] versionindex = getString(R.string.version_index).split("\\.");
		
		// The first part that differs decides, so an app 1.62.0 meets a required 1.9.5.
		for (int i = 0; i < 3; i++)
		{
			// diff is negative when the server's part is lower, which passes, and positive when it
			// is higher, which fails.
			int diff = Integer.decode(pdaversionindex[i]).compareTo(Integer.decode(versionindex[i]));
			if (diff != 0)
				return diff < 0;
		}
		
		return true;
	}
	
	/**
	 * Проверяем, что проверяемая дата раньше эталонной
	 */
	public boolean isDateBefore(int testYear, int testMonth, int testDay, int etalonYear, int etalonMonth, int etalonDay)
	{
        // Strictly earlier: the year decides first, then the month, then the day, and equal dates
        // return false. Months are compared as given, so both sides need the same base;
        // testLicense passes zero-based months on both sides.
        if (testYear < etalonYear)
                return true;
        else if (testYear == etalonYear)
        {
                if(testMonth < etalonMonth)
                        return true;
                else if (testMonth == etalonMonth)
                        if(testDay < etalonDay)
                                return true;
                        else
                                return false;
                else
                        return false;
        } else
                return false;
	}
	
	/**
	 * Broadcast receiver - проверяем состояние WiFi
	 */
	class WiFiStateReceiver extends BroadcastReceiver
	{
	    /**
	     * Registered by swichWiFi, so it runs on the main thread and can write to the log and
	     * start a task directly.
	     */
	    @Override
		public void onReceive(Context context, Intent intent)
	    {
			if (intent != null)
			{
				// WiFi on/off changes are only logged.
				if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction()))
				{
					// A missing state extra falls back to WIFI_STATE_UNKNOWN and logs the
					// unknown-state message.
					switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)) {
						case WifiManager.WIFI_STATE_DISABLING:
						{
							log(getString(R.string.msg_WiFiState_DISABLING), null);
							
							break;
						}
						case WifiManager.WIFI_STATE_DISABLED:
						{
							log(getString(R.string.msg_WiFiState_DISABLED), null);
							
							break;
						}
						case WifiManager.WIFI_STATE_ENABLING:
						{
							log(getString(R.string.msg_WiFiState_ENABLING), null);
							
							break;
						}
						case WifiManager.WIFI_STATE_ENABLED:
						{
							log(getString(R.string.msg_WiFiState_ENABLED), null);
							
							break;
						}
						default:
						{
							log(getString(R.string.msg_WiFiState_UNKNOWN), null);
							
							break;
						}
					}
				} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction()))
				{
					// Connection changes drive the sync: CONNECTED may start it, and the other
					// states are only logged.
					NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					
					switch (info.getDetailedState()) {
						case CONNECTED:
						{
							// Set before anything else, so the pending timer finds the connection
							// and does nothing.
							sWiFiConnectFlag = true;
							log(getString(R.string.msg_NetworkState_CONNECTED, getWiFiManager().getConnectionInfo().getSSID()), null);
							
							// Starts the waiting operation only if WiFi was switched on for a sync
							// and no transfer is running, so repeated CONNECTED broadcasts during
							// a transfer start nothing.
							if (sWiFiFlag && !sStartTransferFlag)
							{
								if (sImportFlag)
								{
									// Same reset as for a button-started import, so one export
									// before the import is allowed.
									sImportExportTriesCnt = 0;
									doImport();
								} else
									doExport();
							}
							
							break;
						}
						case CONNECTING:
						{
							log(getString(R.string.msg_NetworkState_CONNECTING), null);
							
							break;
						}
						case DISCONNECTED:
						{
							log(getString(R.string.msg_NetworkState_DISCONNECTED), null);
							
							break;
						}
						case DISCONNECTING:
						{
							log(getString(R.string.msg_NetworkState_DISCONNECTING), null);
							
							break;
						}
						case FAILED:
						{
							log(getString(R.string.msg_NetworkState_FAILED), null);
							
							break;
						}
						case OBTAINING_IPADDR:
						{
							log(getString(R.string.msg_NetworkState_OBTAINING_IPADDR), null);
							
							break;
						}
						// Other detailed states are ignored.
						default:
							break;
					}
				}
			}
		}
	}
}
