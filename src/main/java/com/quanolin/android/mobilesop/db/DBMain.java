/*
 * Owns the app's single SQLite file. It holds the table names and CREATE statements, opens and
 * rebuilds the file, and offers helpers that run SQL, add columns and bulk-insert rows given as
 * maps. Callers pass in a Context that must be an Activity, because errors are shown in a dialog
 * on its UI thread. They then call initDB, which opens the file, wipes it when its stored version
 * differs from DATABASE_VERSION, and makes sure every table exists; uninitDB closes it. The agent
 * id and role live in static fields shared by all instances and are mirrored in a private
 * preferences file. execSQL and querySQL report SQLite errors instead of throwing them, so
 * querySQL can return null.
 */
package com.quanolin.android.mobilesop.db;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

public class DBMain {
	
	/* Database version */
	private static final int DATABASE_VERSION = 15;

	/* Agent info */
	public static String sAgentId = "";
	/**
	 * Static, so every DBMain instance sees the same agent. Until readAgentInfo or autoLoginUser
	 * sets them, the id is empty and the role is 0, and saveAgentInfo persists both.
	 */
	public static int sAgentRole = 0;
	public String sCurrentAgentId = "";
	public int sCurrentAgentRole = 0;

	/* Database name */
	private static final String DATABASE_NAME = "mobilesop.db";

	/* Tables names */
	public static final String TABLE_USERS = "users";
	/**
	 * Each name here must equal the literal table name inside its CREATE statement below.
	 * clearUserData drops tables by these constants and recreates them from those statements, so a
	 * mismatch would leave the old table in place beside a new one.
	 */
	public static final String TABLE_POSES = "poses";
	public static final String TABLE_POSES_CATEGORY = "poses_category";
	public static final String TABLE_POSATRRS_BASE = "posattrs_base";
	public static final String TABLE_POSATRRS_CATEGORIES = "posattrs_category";
	public static final String TABLE_POSATRRS_VALUES = "posattrs_values";
	public static final String TABLE_POSES_MEMO = "poses_memo";
	public static final String TABLE_POSES_BALANCE = "poses_balance";
	public static final String TABLE_OPERATION_TYPES = "operation_types";
	public static final String TABLE_DAYROUTE_POSES = "dayroute_poses";
	public static final String TABLE_DICTIONARIES = "dictionaries";
	public static final String TABLE_DICTIONARY_VALUE = "dictionary_value";
	public static final String TABLE_POSATTR_DOCHEAD = "posattr_doc_head";
	public static final String TABLE_POSATTR_DOCITEMS = "posattr_doc_items";
	public static final String TABLE_OPERATIONS_DOCHEAD = "operations_doc_head";
	public static final String TABLE_OPERATIONS_DOCITEMS = "operations_doc_items";
	public static final String TABLE_OPERATIONS_DOCITEMCATEGORIES = "operations_doc_itemcategories";
	public static final String TABLE_OPERATIONS_DOCEXTFILES = "operations_doc_extfiles";
	public static final String TABLE_OPERATIONS_STOCKBRCODES = "operations_doc_stockbrcodes";
	public static final String TABLE_OPERATIONS_POSES_LOC = "operation_poses_location";
	public static final String TABLE_OPERATIONS_LOCHEAD = "operations_location_head";
	public static final String TABLE_OPERATIONS_ROUTEHEAD = "operations_route_head";
	public static final String TABLE_MERCHTASKS_CATEGORY = "merchtasks_category";
	public static final String TABLE_MERCHTASKS = "merchtasks";
	public static final String TABLE_MERCHTASKS_POSES = "merchtasks_poses";
	public static final String TABLE_MERCHTASKS_DEFVAL = "merchtasks_defval";
	public static final String TABLE_USERS_SMS = "users_sms";
	public static final String TABLE_ORDERS_FORM = "orders_form";
	public static final String TABLE_OPERATION_FAIL_REASONS = "operation_failure_reasons";
	public static final String TABLE_MERCHTASKS_NOTES = "merchtasks_notes";
	public static final String TABLE_STOCK_DSC_LIMIT = "stock_dsclimit";
	public static final String TABLE_STOCK = "stock";
	public static final String TABLE_STOCK_SPEC_PRICE = "stock_spec_price";
	public static final String TABLE_STOCK_PRICE_LISTS = "stock_price_lists";
	public static final String TABLE_STOCK_PRICE_LISTS_POSES = "stock_price_lists_poses";
	public static final String TABLE_STOCK_PRICE_LIST_VALS = "stock_price_list_values";
	public static final String TABLE_STOCK_PRICE_LISTS_CATS = "stock_price_lists_category";
	public static final String TABLE_STOCK_CATEGORIES = "stock_categories";
	public static final String TABLE_STOCK_VAT = "stock_vat";
	/**
	 * The _F2 and _F3 tables have the same columns as their unsuffixed counterparts, and
	 * createTables and clearUserData handle all three sets alike.
	 */
	public static final String TABLE_STOCK_SPEC_PRICE_F2 = "stock_spec_price_f2";
	public static final String TABLE_STOCK_PRICE_LISTS_POSES_F2 = "stock_price_lists_poses_f2";
	public static final String TABLE_STOCK_PRICE_LISTS_CATS_F2 = "stock_price_lists_category_f2";
	public static final String TABLE_STOCK_SPEC_PRICE_F3 = "stock_spec_price_f3";
	public static final String TABLE_STOCK_PRICE_LISTS_POSES_F3 = "stock_price_lists_poses_f3";
	public static final String TABLE_STOCK_PRICE_LISTS_CATS_F3 = "stock_price_lists_category_f3";	
	
	/* Tables creation sql */
	public static final String CREATE_TABLE_USERS = "CREATE TABLE IF NOT EXISTS users ("
			+ "userid TEXT PRIMARY KEY," + "rolecode INTEGER," + "name TEXT,"
			+ "desc TEXT," + "login TEXT," + "password TEXT);";
	/**
	 * Every statement uses IF NOT EXISTS, so createTables can run on each init without error. An
	 * existing table keeps its old columns, though: a new column needs alterTable_byField or a
	 * DATABASE_VERSION change that rebuilds the file.
	 */
	public static final String CREATE_TABLE_POSES = "CREATE TABLE IF NOT EXISTS poses ("
			+ "posid TEXT PRIMARY KEY,"
			+ "categoryid TEXT,"
			+ "code TEXT,"
			+ "customerid TEXT,"
			+ "latitude REAL,"
			+ "longitude REAL,"
			+ "state TEXT);";
	public static final String CREATE_TABLE_POSES_CATEGORY = "CREATE TABLE IF NOT EXISTS poses_category ("
			+ "categoryid TEXT PRIMARY KEY," + "name TEXT);";
	public static final String CREATE_TABLE_POSATRRS_BASE = "CREATE TABLE IF NOT EXISTS posattrs_base ("
			+ "attrid TEXT PRIMARY KEY,"
			+ "code INTEGER,"
			+ "dparamset INTEGER,"
			+ "desc TEXT,"
			+ "descval TEXT,"
			+ "type TEXT,"
			+ "categoryid TEXT,"
			+ "usedefault TEXT);";
	public static final String CREATE_TABLE_POSATRRS_CATEGORIES = "CREATE TABLE IF NOT EXISTS posattrs_category ("
			+ "categoryid TEXT PRIMARY KEY,"
			+ "code INTEGER," + "name TEXT);";
	/**
	 * Like most tables here, this one has no primary key. Loading the same rows twice through
	 * insertIntoTable stores duplicates, so callers empty the table first with deleteFromTable or
	 * clearUserData.
	 */
	public static final String CREATE_TABLE_POSATRRS_VALUES = "CREATE TABLE IF NOT EXISTS posattrs_values ("
			+ "attrid TEXT,"
			+ "attrcode INTEGER,"
			+ "posid TEXT,"
			+ "qty REAL,"
			+ "state INTEGER,"
			+ "date TEXT,"
			+ "time TEXT,"
			+ "note TEXT,"
			+ "numval REAL,"
			+ "strval TEXT);";
	/**
	 * This statement builds its name from the constant while most others use a literal, so only
	 * this kind follows a renamed constant automatically.
	 */
	public static final String CREATE_TABLE_POSES_MEMO = "CREATE TABLE IF NOT EXISTS "+ TABLE_POSES_MEMO +" ("
			+ "memoid TEXT PRIMARY KEY," + "posid TEXT," + "memotext TEXT,"
			+ "createdate TEXT);";
	public static final String CREATE_TABLE_POSES_BALANCE = "CREATE TABLE IF NOT EXISTS poses_balance ("
			+ "balanceid TEXT PRIMARY KEY,"
			+ "posid TEXT,"
			+ "docnumber TEXT,"
			+ "doctype TEXT,"
			+ "date DATE,"
			+ "pmtdue DATE,"
			+ "highlite INTEGER,"
			+ "received REAL,"
			+ "total REAL," + "notes TEXT);";
	public static final String CREATE_TABLE_DAYROUTE_POSES = "CREATE TABLE IF NOT EXISTS dayroute_poses ("
			+ "routeid TEXT," + "posid TEXT," + "processed INTEGER,"
			+ "desc TEXT," + "date TEXT," + "visittime TEXT);";
	public static final String CREATE_TABLE_DICTIONARIES = "CREATE TABLE IF NOT EXISTS dictionaries ("
			+ "code INTEGER,"
			+ "code_parent INTEGER,"
			+ "name TEXT);";
	/**
	 * name_case is filled by insertIntoTable when checkCase is true. A map entry "Name" -> "Milk"
	 * stores name = "Milk" and name_case = "MILK".
	 */
	public static final String CREATE_TABLE_DICTIONARY_VALUE = "CREATE TABLE IF NOT EXISTS dictionary_value ("
			+ "code TEXT,"
			+ "code_parent TEXT,"
			+ "name_parent TEXT,"
			+ "desc_parent TEXT,"
			+ "code_dictionary INTEGER,"
			+ "name TEXT,"
			+ "name_case TEXT,"
			+ "desc TEXT," + "add_param FLOAT);";
	/**
	 * workstate is NOT NULL, so every insert into this head table must supply it. docdate and
	 * doctime fall back to SQLite's CURRENT_DATE and CURRENT_TIME, which are UTC text such as
	 * year-month-day, and clearOldOperationData compares that text against date('now','-1 month').
	 */
	public static final String CREATE_TABLE_POSATTR_DOCHEAD = "CREATE TABLE IF NOT EXISTS posattr_doc_head ("
			+ "docid TEXT,"
			+ "central_docid TEXT,"
			+ "workstate SMALLINT NOT NULL,"
			+ "oper_id TEXT,"
			+ "oper_code INTEGER,"
			+ "oper_type INTEGER,"
			+ "posid TEXT,"
			+ "docdate DATE DEFAULT (CURRENT_DATE),"
			+ "doctime TIME DEFAULT (CURRENT_TIME),"
			+ "latitude FLOAT,"
			+ "longitude FLOAT,"
			+ "battery_level INTEGER,"
			+ "hwid TEXT,"
			+ "merchid TEXT," + "routeid TEXT," + "notes TEXT);";
	/**
	 * Item rows point to their head only through docid. clearOldOperationData deletes them by
	 * looking up old heads, so they must share the head's docid exactly.
	 */
	public static final String CREATE_TABLE_POSATTR_DOCITEMS = "CREATE TABLE IF NOT EXISTS posattr_doc_items ("
			+ "docid TEXT,"
			+ "attrid TEXT,"
			+ "attrcode INTEGER,"
			+ "price REAL,"
			+ "qty REAL,"
			+ "state INTEGER,"
			+ "date TEXT,"
			+ "time TEXT,"
			+ "note TEXT,"
			+ "numval1 REAL,"
			+ "numval2 REAL,"
			+ "numval3 REAL,"
			+ "numval4 REAL,"
			+ "numval5 REAL,"
			+ "strval1 TEXT,"
			+ "strval2 TEXT,"
			+ "strval3 TEXT,"
			+ "strval4 TEXT,"
			+ "strval5 TEXT,"
			+ "prmcode TEXT);";
	public static final String CREATE_TABLE_OPERATION_TYPES = "CREATE TABLE IF NOT EXISTS operation_types ("
			+ "id TEXT PRIMARY KEY," + "code INTEGER," + "name TEXT,"
			+ "type INTEGER," + "history INTEGER," + "historydays INTEGER,"
			+ "formula TEXT," + "format TEXT);";
	public static final String CREATE_TABLE_OPERATION_FAIL_REASONS = "CREATE TABLE IF NOT EXISTS "+ TABLE_OPERATION_FAIL_REASONS +" ("
			+ "id TEXT PRIMARY KEY," + "desc TEXT);";
	/**
	 * Money columns come in three parallel sets (total/vat/discount/received/paytype/paymentdate,
	 * then the same with suffix 2 and 3), matching price, price2 and price3 in the stock table.
	 */
	public static final String CREATE_TABLE_OPERATIONS_DOCHEAD = "CREATE TABLE IF NOT EXISTS operations_doc_head ("
			+ "docid TEXT,"
			+ "central_docid TEXT,"
			+ "workstate SMALLINT NOT NULL,"
			+ "oper_id TEXT,"
			+ "oper_code INTEGER,"
			+ "oper_type INTEGER,"
			+ "posid TEXT,"
			+ "docdate DATE DEFAULT (CURRENT_DATE),"
			+ "doctime TIME DEFAULT (CURRENT_TIME),"
			+ "latitude FLOAT,"
			+ "longitude FLOAT,"
			+ "battery_level INTEGER,"
			+ "hwid TEXT,"
			+ "merchid TEXT,"
			+ "routeid TEXT,"
			+ "total FLOAT,"
			+ "vat FLOAT,"
			+ "discount FLOAT,"
			+ "received FLOAT,"
			+ "paytype INTEGER,"
			+ "paymentdate DATE,"
			+ "total2 FLOAT,"
			+ "vat2 FLOAT,"
			+ "discount2 FLOAT,"
			+ "received2 FLOAT,"
			+ "paytype2 INTEGER,"
			+ "paymentdate2 DATE,"
			+ "total3 FLOAT,"
			+ "vat3 FLOAT,"
			+ "discount3 FLOAT,"
			+ "received3 FLOAT,"
			+ "paytype3 INTEGER,"
			+ "paymentdate3 DATE,"
			+ "custrefstr TEXT,"
			+ "notes TEXT,"
			+ "calcvalue FLOAT);";
	/**
	 * Each pricing column set appears three times, in step with the three sets on the head row
	 * that shares this docid.
	 */
	public static final String CREATE_TABLE_OPERATIONS_DOCITEMS = "CREATE TABLE IF NOT EXISTS operations_doc_items ("
			+ "docid TEXT,"
			+ "itemid TEXT,"
			+ "itemcode INTEGER,"
			+ "qty REAL,"
			+ "price FLOAT,"
			+ "priceid TEXT,"
			+ "total FLOAT,"
			+ "vat FLOAT,"
			+ "discount FLOAT,"
			+ "qty2 REAL,"
			+ "price2 FLOAT,"
			+ "priceid2 TEXT,"
			+ "total2 FLOAT,"
			+ "vat2 FLOAT,"
			+ "discount2 FLOAT,"
			+ "qty3 REAL,"
			+ "price3 FLOAT,"
			+ "priceid3 TEXT,"
			+ "total3 FLOAT,"
			+ "vat3 FLOAT,"
			+ "discount3 FLOAT,"
			+ "state INTEGER,"
			+ "date TEXT,"
			+ "time TEXT,"
			+ "note TEXT,"
			+ "numval1 REAL,"
			+ "numval2 REAL,"
			+ "numval3 REAL,"
			+ "numval4 REAL,"
			+ "numval5 REAL,"
			+ "strval1 TEXT,"
			+ "strval2 TEXT,"
			+ "strval3 TEXT,"
			+ "strval4 TEXT,"
			+ "strval5 TEXT,"
			+ "prmcode TEXT,"
			+ "calcvalue FLOAT);";
	/**
	 * These three child tables are linked to operations documents only by docid.
	 * clearOldOperationData removes their rows before the head rows are deleted.
	 */
	public static final String CREATE_TABLE_OPERATIONS_DOCITEMCATEGORIES = "CREATE TABLE IF NOT EXISTS operations_doc_itemcategories (docid TEXT,categoryid TEXT,calcvalue FLOAT);";
	public static final String CREATE_TABLE_OPERATIONS_DOCEXTFILES = "CREATE TABLE IF NOT EXISTS operations_doc_extfiles (docid TEXT,filename TEXT,workstate SMALLINT NOT NULL);";
	public static final String CREATE_TABLE_OPERATIONS_STOCKBRCODES = "CREATE TABLE IF NOT EXISTS operations_doc_stockbrcodes (docid TEXT,stockid TEXT,barcode TEXT,workstate SMALLINT NOT NULL);";
	/**
	 * Unlike the head tables, this one has no workstate, so clearOldOperationData deletes its rows
	 * by age alone.
	 */
	public static final String CREATE_TABLE_OPERATIONS_POSES_LOC = "CREATE TABLE IF NOT EXISTS operation_poses_location ("
			+ "docid TEXT,"
			+ "posid TEXT,"
			+ "docdate DATE DEFAULT (CURRENT_DATE),"
			+ "doctime TIME DEFAULT (CURRENT_TIME),"
			+ "hwid TEXT,"
			+ "merchid TEXT,"
			+ "latitude FLOAT,"
			+ "longitude FLOAT,"
			+ "battery_level INTEGER);";
	/**
	 * Location and route heads have no child tables here; clearOldOperationData deletes them on
	 * their own once they are processed and older than a month.
	 */
	public static final String CREATE_TABLE_OPERATIONS_LOCHEAD = "CREATE TABLE IF NOT EXISTS operations_location_head ("
			+ "docid TEXT,"
			+ "central_docid TEXT,"
			+ "workstate SMALLINT NOT NULL,"
			+ "oper_id TEXT,"
			+ "oper_code INTEGER,"
			+ "oper_type INTEGER,"
			+ "posid TEXT,"
			+ "docdate DATE DEFAULT (CURRENT_DATE),"
			+ "doctime TIME DEFAULT (CURRENT_TIME),"
			+ "latitude FLOAT,"
			+ "longitude FLOAT,"
			+ "battery_level INTEGER,"
			+ "hwid TEXT,"
			+ "merchid TEXT,"
			+ "routeid TEXT,"
			+ "startdate TEXT,"
			+ "enddate TEXT,"
			+ "latval FLOAT,"
			+ "lngval FLOAT," + "notes TEXT);";
	public static final String CREATE_TABLE_OPERATIONS_ROUTEHEAD = "CREATE TABLE IF NOT EXISTS operations_route_head ("
			+ "docid TEXT,"
			+ "central_docid TEXT,"
			+ "workstate SMALLINT NOT NULL,"
			+ "oper_id TEXT,"
			+ "oper_code INTEGER,"
			+ "oper_type INTEGER,"
			+ "posid TEXT,"
			+ "docdate DATE DEFAULT (CURRENT_DATE),"
			+ "doctime TIME DEFAULT (CURRENT_TIME),"
			+ "latitude FLOAT,"
			+ "longitude FLOAT,"
			+ "battery_level INTEGER,"
			+ "hwid TEXT,"
			+ "merchid TEXT,"
			+ "oldrouteid TEXT,"
			+ "newdate TEXT,"
			+ "newtime TEXT," + "notes TEXT);";
	public static final String CREATE_TABLE_MERCHTASKS_CATEGORY = "CREATE TABLE IF NOT EXISTS merchtasks_category ("
			+ "categoryid TEXT PRIMARY KEY,"
			+ "code INTEGER,"
			+ "name TEXT,"
			+ "opertype INTEGER,"
			+ "factor FLOAT,"
			+ "formula TEXT,"
			+ "format TEXT);";
	/**
	 * The def* columns here are repeated in merchtasks_defval, which adds posid to each row.
	 */
	public static final String CREATE_TABLE_MERCHTASKS = "CREATE TABLE IF NOT EXISTS merchtasks ("
			+ "id TEXT PRIMARY KEY,"
			+ "taskcode INTEGER,"
			+ "sortline TEXT,"
			+ "opertype INTEGER,"
			+ "categoryid TEXT,"
			+ "dparamset INTEGER,"
			+ "factor FLOAT,"
			+ "formula TEXT,"
			+ "format TEXT,"
			+ "desc TEXT,"
			+ "descval1 TEXT,"
			+ "descval2 TEXT,"
			+ "descval3 TEXT,"
			+ "descval4 TEXT,"
			+ "descval5 TEXT,"
			+ "type TEXT,"
			+ "price REAL,"
			+ "packsize REAL,"
			+ "units REAL,"
			+ "packdesc TEXT,"
			+ "usedefault TEXT,"
			+ "defquantity REAL,"
			+ "deffactqty REAL,"
			+ "defstate INTEGER,"
			+ "deftaskdate TEXT,"
			+ "deftasktime TEXT,"
			+ "deftasknote TEXT,"
			+ "defnumval1 REAL,"
			+ "defnumval2 REAL,"
			+ "defnumval3 REAL,"
			+ "defnumval4 REAL,"
			+ "defnumval5 REAL,"
			+ "defstrval1 TEXT,"
			+ "defstrval2 TEXT,"
			+ "defstrval3 TEXT,"
			+ "defstrval4 TEXT,"
			+ "defstrval5 TEXT,"
			+ "defprmcode TEXT);";
	public static final String CREATE_TABLE_MERCHTASKS_POSES = "CREATE TABLE IF NOT EXISTS merchtasks_poses ("
			+ "taskid TEXT,"
			+ "taskcode INTEGER,"
			+ "opertype INTEGER," + "posid TEXT);";
	public static final String CREATE_TABLE_MERCHTASKS_DEFVAL = "CREATE TABLE IF NOT EXISTS merchtasks_defval ("
			+ "taskid TEXT,"
			+ "taskcode INTEGER,"
			+ "opertype INTEGER,"
			+ "posid TEXT,"
			+ "defquantity REAL,"
			+ "deffactqty REAL,"
			+ "defstate INTEGER,"
			+ "deftaskdate TEXT,"
			+ "deftasktime TEXT,"
			+ "deftasknote TEXT,"
			+ "defnumval1 REAL,"
			+ "defnumval2 REAL,"
			+ "defnumval3 REAL,"
			+ "defnumval4 REAL,"
			+ "defnumval5 REAL,"
			+ "defstrval1 TEXT,"
			+ "defstrval2 TEXT,"
			+ "defstrval3 TEXT,"
			+ "defstrval4 TEXT,"
			+ "defstrval5 TEXT,"
			+ "defprmcode TEXT);";
	public static final String CREATE_TABLE_MERCHTASKS_NOTES = "CREATE TABLE IF NOT EXISTS merchtasks_notes ("
			+ "noteid TEXT," + "taskid TEXT," + "title TEXT," + "note TEXT,"
			+ "sortline INTEGER);";
	public static final String CREATE_TABLE_USERS_SMS = "CREATE TABLE IF NOT EXISTS users_sms ("
			+ "smsid TEXT PRIMARY KEY," + "smscode TEXT," + "smsdt TEXT,"
			+ "smssubject TEXT," + "smstext TEXT," + "smsstate INTEGER);";
	public static final String CREATE_TABLE_ORDERS_FORM = "CREATE TABLE IF NOT EXISTS orders_form ("
			+ "id TEXT PRIMARY KEY," + "code INTEGER," + "name TEXT);";
	/**
	 * Three pairs of discount type and value, followed by three pairs of markup type and value,
	 * line up with the three price columns of stock.
	 */
	public static final String CREATE_TABLE_STOCK_DSCLIMIT = "CREATE TABLE IF NOT EXISTS "+ TABLE_STOCK_DSC_LIMIT +" ("
			+ "id TEXT PRIMARY KEY,"
			+ "stockid TEXT,"
			+ "dsc_type INTEGER,"
			+ "dsc_val FLOAT,"
			+ "dsc_type_2 INTEGER,"
			+ "dsc_val_2 FLOAT,"
			+ "dsc_type_3 INTEGER,"
			+ "dsc_val_3 FLOAT,"
			+ "mrk_type INTEGER,"
			+ "mrk_val FLOAT,"
			+ "mrk_type_2 INTEGER,"
			+ "mrk_val_2 FLOAT,"
			+ "mrk_type_3 INTEGER,"
			+ "mrk_val_3 FLOAT);";
	/**
	 * price, price2 and price3 are the three price levels that the _F2 and _F3 pricing tables
	 * parallel.
	 */
	public static final String CREATE_TABLE_STOCK = "CREATE TABLE IF NOT EXISTS stock ("
			+ "stockid TEXT PRIMARY KEY,"
			+ "code TEXT,"
			+ "desc TEXT,"
			+ "categoryid TEXT,"
			+ "analcode TEXT,"
			+ "vatid TEXT,"
			+ "vatvalue FLOAT,"
			+ "price FLOAT,"
			+ "price2 FLOAT,"
			+ "price3 FLOAT,"
			+ "quantity FLOAT,"
			+ "factqty FLOAT,"
			+ "packsize FLOAT,"
			+ "packdesc TEXT,"
			+ "units TEXT,"
			+ "type TEXT," + "sortline TEXT);";
	/**
	 * The _F2 and _F3 variants below repeat this schema column for column. A column change here
	 * must be copied to them, or the three sets drift apart.
	 */
	public static final String CREATE_TABLE_STOCK_PRICE_LISTS_POSES = "CREATE TABLE IF NOT EXISTS "+ TABLE_STOCK_PRICE_LISTS_POSES +" ("
			+ "id TEXT PRIMARY KEY," 
			+ "posid TEXT,"
			+ "pricelistid TEXT," 
			+ "dsc_type INTEGER,"
			+ "dsc_val FLOAT," 
			+ "mrk_type INTEGER," 
			+ "mrk_val FLOAT);";
	public static final String CREATE_TABLE_STOCK_PRICE_LISTS_POSES_F2 = 
			"CREATE TABLE IF NOT EXISTS "+ TABLE_STOCK_PRICE_LISTS_POSES_F2 +" ("
			+ "id TEXT PRIMARY KEY," 
			+ "posid TEXT,"
			+ "pricelistid TEXT," 
			+ "dsc_type INTEGER,"
			+ "dsc_val FLOAT," 
			+ "mrk_type INTEGER," 
			+ "mrk_val FLOAT);";

	public static final String CREATE_TABLE_STOCK_PRICE_LISTS_POSES_F3 = 
			"CREATE TABLE IF NOT EXISTS "+ TABLE_STOCK_PRICE_LISTS_POSES_F3 +" ("
			+ "id TEXT PRIMARY KEY," 
			+ "posid TEXT,"
			+ "pricelistid TEXT," 
			+ "dsc_type INTEGER,"
			+ "dsc_val FLOAT," 
			+ "mrk_type INTEGER," 
			+ "mrk_val FLOAT);";	
	
	public static final String CREATE_TABLE_STOCK_SPEC_PRICE = "CREATE TABLE IF NOT EXISTS stock_spec_price ("
			+ "id TEXT PRIMARY KEY," 
			+ "posid TEXT," 
			+ "stockid TEXT,"
			+ "supplierid TEXT," 
			+ "price FLOAT);";
	public static final String CREATE_TABLE_STOCK_SPEC_PRICE_F2 = "CREATE TABLE IF NOT EXISTS stock_spec_price_f2 ("
			+ "id TEXT PRIMARY KEY," 
			+ "posid TEXT," 
			+ "stockid TEXT,"
			+ "supplierid TEXT," 
			+ "price FLOAT);";

	public static final String CREATE_TABLE_STOCK_SPEC_PRICE_F3 = "CREATE TABLE IF NOT EXISTS stock_spec_price_f3 ("
			+ "id TEXT PRIMARY KEY," 
			+ "posid TEXT," 
			+ "stockid TEXT,"
			+ "supplierid TEXT," 
			+ "price FLOAT);";


	public static final String CREATE_TABLE_STOCK_PRICE_LISTS = "CREATE TABLE IF NOT EXISTS stock_price_lists ("
			+ "pricelistid TEXT PRIMARY KEY," + "code TEXT," + "desc TEXT);";
	/**
	 * Each row ties a price to a price list and a stock item through pricelistid and stockid.
	 */
	public static final String CREATE_TABLE_STOCK_PRICE_LIST_VALS = "CREATE TABLE IF NOT EXISTS stock_price_list_values ("
			+ "id TEXT PRIMARY KEY," 
			+ "pricelistid TEXT,"
			+ "stockid TEXT,"
			+ "supplierid TEXT,"
			+ "price FLOAT);";
	public static final String CREATE_TABLE_STOCK_PRICE_LISTS_CATS = 
			"CREATE TABLE IF NOT EXISTS "+ TABLE_STOCK_PRICE_LISTS_CATS +" ("
			+ "id TEXT PRIMARY KEY," 
			+ "categoryid TEXT," 
			+ "posid TEXT," 
			+ "pricelistid TEXT);";
	public static final String CREATE_TABLE_STOCK_PRICE_LISTS_CATS_F2 =
			"CREATE TABLE IF NOT EXISTS "+ TABLE_STOCK_PRICE_LISTS_CATS_F2 +" ("
			+ "id TEXT PRIMARY KEY," 
			+ "categoryid TEXT," 
			+ "posid TEXT," 
			+ "pricelistid TEXT);";
	public static final String CREATE_TABLE_STOCK_PRICE_LISTS_CATS_F3 =
			"CREATE TABLE IF NOT EXISTS "+ TABLE_STOCK_PRICE_LISTS_CATS_F3 +" ("
			+ "id TEXT PRIMARY KEY," 
			+ "categoryid TEXT," 
			+ "posid TEXT," 
			+ "pricelistid TEXT);";
	
	public static final String CREATE_TABLE_STOCK_CATEGORIES = "CREATE TABLE IF NOT EXISTS stock_categories ("
			+ "categoryid TEXT PRIMARY KEY," + "code TEXT," + "name TEXT);";
	public static final String CREATE_TABLE_STOCK_VAT = "CREATE TABLE IF NOT EXISTS stock_vat ("
			+ "vatid TEXT PRIMARY KEY," + "desc TEXT," + "code TEXT,"
			+ "rate FLOAT);";

	/* Database object */
	public SQLiteDatabase db;
	
	/**
	 * logError casts this to Activity, so constructing DBMain with a non-Activity Context turns
	 * the first reported error into a ClassCastException.
	 */
	private Context mContext;
	
	/* Errors */
	private String errorMsg = "";
	
	/* Class initializer */
	public DBMain(Context ContextIn) {
		mContext = ContextIn;
		// This refreshes the shared static agent fields from preferences before any database is
		// opened, so getAgentInfo's id is current as soon as the object exists.
		readAgentInfo(mContext);
	}

	/* DB init methods */
	public void initDB() {
		// open db, and check if version is correct
		openDB();
		// A file that has never been versioned reports 0, so the first run also takes this branch.
		// Deleting a missing file is then harmless, and the version is set to 15. An existing file
		// at any other version (say 14) is deleted outright, losing every row including unsent
		// documents.
		if (db.getVersion() != DATABASE_VERSION) {

			// drop db, and set version to correct number
			closeDB();
			// The handle is closed first so the file is not in use when Context.deleteDatabase
			// removes it from the app's database directory.
			deleteDB();
			openDB();
			// Storing the version before creating tables is what lets the next initDB skip the
			// wipe.
			db.setVersion(DATABASE_VERSION);

			// create necessary tables
			createTables();
		}
		// This also runs when the versions already matched, so a table added to createTables
		// reaches existing installs without a rebuild. After a rebuild it runs a second time, and
		// IF NOT EXISTS makes that second pass a no-op.
		createTables();
	}

	public void uninitDB() {
		closeDB();
	}

	/* DB open-close methods */
	public void deleteDB() {
		// The boolean result of deleteDatabase is ignored, so a missing file and a failed delete
		// look the same to the caller.
		mContext.deleteDatabase(DATABASE_NAME);
	}

	public void openDB() {
		// The file is opened, or created when absent, under the single DATABASE_NAME. The static
		// agent fields are then re-read on every open, so an open after clearDB or initDB picks up
		// the current preferences.
		try {

			// Open database
			db = mContext.openOrCreateDatabase(DATABASE_NAME,
					SQLiteDatabase.CREATE_IF_NECESSARY, null);
			// Sets the collation locale to the device default for localized comparisons.
			db.setLocale(Locale.getDefault());
			db.setLockingEnabled(true);

			// Update user credentials
			readAgentInfo(mContext);
		} catch (SQLiteException e) {
			// On failure db keeps its previous value, which is null before the first successful
			// open, so later calls such as getVersion in initDB throw.
			logError("openDB()", e.toString());
		} catch (Exception e) {
			logError("openDB()", e.toString());
		}
	}

	public void closeDB() {
		// db must already have been assigned by openDB; this only checks whether that handle is
		// still open.
		if (db.isOpen())
			db.close();
	}

	/**
	 * Rebuilds the file empty. Storing the version, as initDB does, keeps the next initDB from
	 * deleting the file again.
	 */
	public void clearDB() {
		closeDB();
		deleteDB();
		openDB();
		db.setVersion(DATABASE_VERSION);
		createTables();
	}

	// save and read agent info
	public static void saveAgentInfo(Context context) {
		// commit writes synchronously, so the values are on disk when this returns. The file name
		// must match the one readAgentInfo reads.
		SharedPreferences prefs = context.getSharedPreferences(
				"mobilesop_currvals", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("current_user_id", sAgentId);
		editor.putInt("current_user_role", sAgentRole);
		editor.commit();
	}

	public static void readAgentInfo(Context context) {
		// The application context reaches the same per-app preferences file as saveAgentInfo. When
		// nothing has been saved yet, the id defaults to "" and the role to 0.
		SharedPreferences prefs = context.getApplicationContext()
				.getSharedPreferences("mobilesop_currvals",
						Context.MODE_PRIVATE);
		sAgentId = prefs.getString("current_user_id", "");
		sAgentRole = prefs.getInt("current_user_role", 0);
	}

	/* DB utils methods */
	public void dropTable(String table_name) {
		// The name is concatenated unquoted, so it must be a plain identifier. This calls db
		// directly, so SQLite errors propagate instead of being reported through logError.
		db.execSQL("DROP TABLE IF EXISTS " + table_name);
	}

	// change table - insert new field
	public void alterTable_byField(String table_name, String field_name,
			String field_type) {
		// The column names are sorted because Arrays.binarySearch needs sorted input. The search
		// is case-sensitive while SQLite column names are not, so pass names in lowercase as the
		// CREATE statements use them, or the column may be added twice and fail.
		String[] fields_on_table = getFieldsOnTable(table_name);
		Arrays.sort(fields_on_table);

		// check if field exists, and add it otherwise
		int field_index = Arrays.binarySearch(fields_on_table, field_name);
		if (!(field_index >= 0)) {
			// New columns are appended and existing rows read NULL for them. Like dropTable, this
			// is not wrapped, so errors throw to the caller.
			db.execSQL("alter table " + table_name + " add column " + field_name
					+ " " + field_type);
		}
	}

	public void deleteFromTable(String table_name) {
		// Removes every row but keeps the table and its columns, unlike dropTable followed by a
		// CREATE.
		db.execSQL("delete from " + table_name);
	}

	// insert into table by Map type array parameter
	public int insertIntoTable(String table_name, Object[] arr,
			boolean checkCase) {
		// Each element of arr must be a Map<String,Object>, or the cast throws. Map keys are
		// matched to columns case-insensitively, and keys with no matching column are skipped. The
		// returned count is always arr.length, because every row is counted whatever execute
		// reports.
		int processedCount = 0; // number of new records
		String[] fields_on_table = getFieldsOnTable(table_name);
		// Sorted once per call so every key lookup below can use a binary search.
		Arrays.sort(fields_on_table);

		// create insert helper with current table name
		DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, table_name);

		// insert row by row
		int c_currRow = 0;
		while (c_currRow < arr.length) {

			// pick out map
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) arr[c_currRow];
			// Clears the previous row's bindings, so a column missing from this map is inserted as
			// NULL rather than inheriting the last value.
			ih.prepareForInsert();

			// iterate through all attributes
			for (String key : map.keySet()) {

				// fix letter case and check if field exists
				String _key = key.toLowerCase();
				int field_index = Arrays.binarySearch(fields_on_table, _key);
				if (field_index >= 0) {
					// Every value is bound as text through toString. SQLite's column affinity then
					// turns numeric text into numbers for REAL and INTEGER columns. A null map
					// value throws NullPointerException here.
					ih.bind(ih.getColumnIndex(_key), map.get(key).toString());
				}

				// insert field in upper letter case
				if (checkCase) {
					// When a companion column named key_case exists, it receives an uppercase copy
					// of the value, as in dictionary_value's name_case.
					field_index = Arrays.binarySearch(fields_on_table, _key
							+ "_case");
					if (field_index >= 0) {
						ih.bind(ih.getColumnIndex(_key + "_case"), map.get(key)
								.toString().toUpperCase());
					}
				}
			}

			// execute runs once per map even when no key matched a column, giving a row of NULLs.
			ih.execute(); // do insert
			processedCount++;
			c_currRow++;
		}

		// Releases the compiled insert statement held by the helper.
		ih.close();
		return processedCount;
	}

	// retrieve all fields names for table
	private String[] getFieldsOnTable(CharSequence table_name) {
		Cursor cur = db.rawQuery("PRAGMA table_info(" + table_name + ")", null);
		cur.moveToFirst();
		String[] fields_on_table = new String[cur.getCount()];
		int c_currRow = 0;
		while (c_currRow < fields_on_table.length) {

			// get field name in current row
			fields_on_table[c_currRow++] = cur.getString(1);
			// Stops early if the cursor has fewer rows than getCount promised, which keeps
			// getString from reading past the end.
			if (!cur.moveToNext()) {
				break;
			}
		}
		cur.close();
		return fields_on_table;
	}

	// check if field exists in table
	public boolean checkTable_forField(String table_name, String field_name) {
		// Has the same case-sensitive lookup rule as alterTable_byField: the name must match the
		// stored column name exactly.
		String[] fields_on_table = getFieldsOnTable(table_name);
		Arrays.sort(fields_on_table);

		// search for field and return result of search
		int field_index = Arrays.binarySearch(fields_on_table, field_name);
		if (field_index >= 0) {
			return true;
		} else {
			return false;
		}
	}

	// Execute SQL query
	public void execSQL(String sql) {
		try {
			// Failures are shown through logError and not rethrown, so callers cannot tell whether
			// the statement ran.
			db.execSQL(sql);
		} catch (SQLiteException e) {
			logError("openDB()", e.toString());
		} catch (Exception e) {
			logError("openDB()", e.toString());
		}
	}

	// Select SQL query, returns Cursor object
	public Cursor querySQL(String sql) {
		Cursor cursor = null;
		try {
			// Returns null when the query fails. The callers in this class use the result without
			// checking, so a failed query surfaces there as a NullPointerException.
			cursor = db.rawQuery(sql, null);
		} catch (SQLiteException e) {
			logError("openDB()", e.toString());
		} catch (Exception e) {
			logError("openDB()", e.toString());
		}

		return cursor;
	}

	// Create any of necessary tables
	private void createTables() {
		// Each statement goes through execSQL, so if one fails it is reported and the rest are
		// still attempted.
		execSQL(CREATE_TABLE_USERS);
		execSQL(CREATE_TABLE_POSES);
		execSQL(CREATE_TABLE_POSES_CATEGORY);
		execSQL(CREATE_TABLE_POSATRRS_BASE);
		execSQL(CREATE_TABLE_POSATRRS_CATEGORIES);
		execSQL(CREATE_TABLE_POSATRRS_VALUES);
		execSQL(CREATE_TABLE_POSES_MEMO);
		execSQL(CREATE_TABLE_POSES_BALANCE);
		execSQL(CREATE_TABLE_DAYROUTE_POSES);
		execSQL(CREATE_TABLE_DICTIONARIES);
		execSQL(CREATE_TABLE_DICTIONARY_VALUE);
		execSQL(CREATE_TABLE_POSATTR_DOCHEAD);
		execSQL(CREATE_TABLE_POSATTR_DOCITEMS);
		execSQL(CREATE_TABLE_OPERATION_TYPES);
		execSQL(CREATE_TABLE_OPERATION_FAIL_REASONS);
		execSQL(CREATE_TABLE_OPERATIONS_DOCHEAD);
		execSQL(CREATE_TABLE_OPERATIONS_DOCITEMS);
		execSQL(CREATE_TABLE_OPERATIONS_DOCITEMCATEGORIES);
		execSQL(CREATE_TABLE_OPERATIONS_DOCEXTFILES);
		execSQL(CREATE_TABLE_OPERATIONS_STOCKBRCODES);
		execSQL(CREATE_TABLE_OPERATIONS_POSES_LOC);
		execSQL(CREATE_TABLE_OPERATIONS_LOCHEAD);
		execSQL(CREATE_TABLE_OPERATIONS_ROUTEHEAD);
		execSQL(CREATE_TABLE_MERCHTASKS_CATEGORY);
		execSQL(CREATE_TABLE_MERCHTASKS);
		execSQL(CREATE_TABLE_MERCHTASKS_POSES);
		execSQL(CREATE_TABLE_MERCHTASKS_DEFVAL);
		execSQL(CREATE_TABLE_MERCHTASKS_NOTES);
		execSQL(CREATE_TABLE_USERS_SMS);
		execSQL(CREATE_TABLE_ORDERS_FORM);
		execSQL(CREATE_TABLE_STOCK_VAT);
		execSQL(CREATE_TABLE_STOCK_CATEGORIES);
		execSQL(CREATE_TABLE_STOCK);
		execSQL(CREATE_TABLE_STOCK_DSCLIMIT);
		execSQL(CREATE_TABLE_STOCK_SPEC_PRICE);
		execSQL(CREATE_TABLE_STOCK_SPEC_PRICE_F2);
		execSQL(CREATE_TABLE_STOCK_SPEC_PRICE_F3);
		execSQL(CREATE_TABLE_STOCK_PRICE_LISTS);
		execSQL(CREATE_TABLE_STOCK_PRICE_LIST_VALS);
		execSQL(CREATE_TABLE_STOCK_PRICE_LISTS_CATS);
		execSQL(CREATE_TABLE_STOCK_PRICE_LISTS_CATS_F2);
		execSQL(CREATE_TABLE_STOCK_PRICE_LISTS_CATS_F3);
		execSQL(CREATE_TABLE_STOCK_PRICE_LISTS_POSES);
		execSQL(CREATE_TABLE_STOCK_PRICE_LISTS_POSES_F2);
		execSQL(CREATE_TABLE_STOCK_PRICE_LISTS_POSES_F3);		
	}

	// drop and recreate user data tables
	public void clearUserData() {
		// Each table listed here is dropped and recreated from its current CREATE statement, which
		// also applies schema edits that createTables alone cannot. Users, messages and every
		// document table are not touched. dropTable throws on error while execSQL reports it, so a
		// failure can stop this sequence part-way.
		dropTable(TABLE_POSES);
		execSQL(CREATE_TABLE_POSES);
		dropTable(TABLE_POSES_CATEGORY);
		execSQL(CREATE_TABLE_POSES_CATEGORY);
		dropTable(TABLE_POSATRRS_BASE);
		execSQL(CREATE_TABLE_POSATRRS_BASE);
		dropTable(TABLE_POSATRRS_CATEGORIES);
		execSQL(CREATE_TABLE_POSATRRS_CATEGORIES);
		dropTable(TABLE_POSATRRS_VALUES);
		execSQL(CREATE_TABLE_POSATRRS_VALUES);
		dropTable(TABLE_POSES_MEMO);
		execSQL(CREATE_TABLE_POSES_MEMO);
		dropTable(TABLE_POSES_BALANCE);
		execSQL(CREATE_TABLE_POSES_BALANCE);
		dropTable(TABLE_DAYROUTE_POSES);
		execSQL(CREATE_TABLE_DAYROUTE_POSES);
		dropTable(TABLE_DICTIONARIES);
		execSQL(CREATE_TABLE_DICTIONARIES);
		dropTable(TABLE_DICTIONARY_VALUE);
		execSQL(CREATE_TABLE_DICTIONARY_VALUE);
		dropTable(TABLE_OPERATION_TYPES);
		execSQL(CREATE_TABLE_OPERATION_TYPES);
		dropTable(TABLE_OPERATION_FAIL_REASONS);
		execSQL(CREATE_TABLE_OPERATION_FAIL_REASONS);
		dropTable(TABLE_MERCHTASKS_CATEGORY);
		execSQL(CREATE_TABLE_MERCHTASKS_CATEGORY);
		dropTable(TABLE_MERCHTASKS);
		execSQL(CREATE_TABLE_MERCHTASKS);
		dropTable(TABLE_MERCHTASKS_POSES);
		execSQL(CREATE_TABLE_MERCHTASKS_POSES);
		dropTable(TABLE_MERCHTASKS_DEFVAL);
		execSQL(CREATE_TABLE_MERCHTASKS_DEFVAL);
		dropTable(TABLE_MERCHTASKS_NOTES);
		execSQL(CREATE_TABLE_MERCHTASKS_NOTES);
		dropTable(TABLE_ORDERS_FORM);
		execSQL(CREATE_TABLE_ORDERS_FORM);
		dropTable(TABLE_STOCK_VAT);
		execSQL(CREATE_TABLE_STOCK_VAT);
		dropTable(TABLE_STOCK_CATEGORIES);
		execSQL(CREATE_TABLE_STOCK_CATEGORIES);
		dropTable(TABLE_STOCK);
		execSQL(CREATE_TABLE_STOCK);
		dropTable(TABLE_STOCK_DSC_LIMIT);
		execSQL(CREATE_TABLE_STOCK_DSCLIMIT);
		dropTable(TABLE_STOCK_SPEC_PRICE);
		execSQL(CREATE_TABLE_STOCK_SPEC_PRICE);
		dropTable(TABLE_STOCK_SPEC_PRICE_F2);
		execSQL(CREATE_TABLE_STOCK_SPEC_PRICE_F2);
		dropTable(TABLE_STOCK_SPEC_PRICE_F3);
		execSQL(CREATE_TABLE_STOCK_SPEC_PRICE_F3);
		dropTable(TABLE_STOCK_PRICE_LISTS);
		execSQL(CREATE_TABLE_STOCK_PRICE_LISTS);
		dropTable(TABLE_STOCK_PRICE_LIST_VALS);
		execSQL(CREATE_TABLE_STOCK_PRICE_LIST_VALS);
		dropTable(TABLE_STOCK_PRICE_LISTS_CATS);
		execSQL(CREATE_TABLE_STOCK_PRICE_LISTS_CATS);
		dropTable(TABLE_STOCK_PRICE_LISTS_CATS_F2);
		execSQL(CREATE_TABLE_STOCK_PRICE_LISTS_CATS_F2);
		dropTable(TABLE_STOCK_PRICE_LISTS_CATS_F3);
		execSQL(CREATE_TABLE_STOCK_PRICE_LISTS_CATS_F3);
		dropTable(TABLE_STOCK_PRICE_LISTS_POSES);
		execSQL(CREATE_TABLE_STOCK_PRICE_LISTS_POSES);
		dropTable(TABLE_STOCK_PRICE_LISTS_POSES_F2);
		execSQL(CREATE_TABLE_STOCK_PRICE_LISTS_POSES_F2);
		dropTable(TABLE_STOCK_PRICE_LISTS_POSES_F3);
		execSQL(CREATE_TABLE_STOCK_PRICE_LISTS_POSES_F3);		
	}

	// erase processed documents older than one month
	public void clearOldOperationData() {
		String sql = "";

		// Child rows must go before their heads, because each subquery finds old documents by
		// reading the head table. Deleting a head first would leave its children orphaned for
		// good. Only processed documents, with workstate above 0, are removed; unprocessed ones
		// are kept however old they are.
		sql = "DELETE FROM operations_doc_stockbrcodes WHERE docid IN (SELECT docid FROM operations_doc_head WHERE workstate > 0 AND docdate < date('now','-1 month'))";
		execSQL(sql);

		// Attached files can belong to either kind of document, so they are purged through both
		// head tables.
		sql = "DELETE FROM operations_doc_extfiles WHERE docid IN (SELECT docid FROM posattr_doc_head WHERE workstate > 0 AND docdate < date('now','-1 month'))";
		execSQL(sql);

		sql = "DELETE FROM operations_doc_extfiles WHERE docid IN (SELECT docid FROM operations_doc_head WHERE workstate > 0 AND docdate < date('now','-1 month'))";
		execSQL(sql);

		sql = "DELETE FROM posattr_doc_items WHERE docid IN (SELECT docid FROM posattr_doc_head WHERE workstate > 0 AND docdate < date('now','-1 month'))";
		execSQL(sql);

		// The posattr head is deleted only after its items, for the reason given above.
		sql = "DELETE FROM posattr_doc_head WHERE workstate > 0 AND docdate < date('now','-1 month')";
		execSQL(sql);

		sql = "DELETE FROM operations_doc_itemcategories WHERE docid IN (SELECT docid FROM operations_doc_head WHERE workstate > 0 AND docdate < date('now','-1 month'))";
		execSQL(sql);

		sql = "DELETE FROM operations_doc_items WHERE docid IN (SELECT docid FROM operations_doc_head WHERE workstate > 0 AND docdate < date('now','-1 month'))";
		execSQL(sql);

		sql = "DELETE FROM operations_doc_head WHERE workstate > 0 AND docdate < date('now','-1 month')";
		execSQL(sql);

		sql = "DELETE FROM operations_location_head WHERE workstate > 0 AND docdate < date('now','-1 month')";
		execSQL(sql);

		sql = "DELETE FROM operations_route_head WHERE workstate > 0 AND docdate < date('now','-1 month')";
		execSQL(sql);

		// This table has no workstate, so rows go purely by age, whether or not their document was
		// sent.
		sql = "DELETE FROM operation_poses_location WHERE docdate < date('now','-1 month')";
		execSQL(sql);
	}

	// check for operation enabled
	public boolean isOperationEnabled(int code) {
		boolean result = false;
		// Returns true exactly when at least one operation_types row carries this code; the row's
		// other values are not checked.
		Cursor cursorExist = querySQL("SELECT * FROM operation_types WHERE code = "
				+ String.valueOf(code));
		if (cursorExist.getCount() > 0)
			result = true;
		cursorExist.close();
		return result;
	}

	// get max operation date
	public String getMaxOperDate() {
		String result = "";
		// UNION merges the three date columns without duplicates, and ORDER BY sorts the combined
		// result. Because docdate is stored as year-month-day text, sorting the text in descending
		// order puts the latest date first. Returns "" when no documents exist.
		String sql = "SELECT docdate FROM operations_doc_head";
		sql += " UNION ";
		sql += "SELECT docdate FROM operations_location_head";
		sql += " UNION ";
		sql += "SELECT docdate FROM posattr_doc_head";
		sql += " ORDER BY docdate DESC";

		Cursor cursorDate = querySQL(sql);
		if (cursorDate.moveToFirst()) {
			result = cursorDate.getString(cursorDate.getColumnIndex("docdate"));
		}
		cursorDate.close();

		return result;
	}

	// get not readed messages count
	public int getNotReadedMessagesCount() {
		int result = 0;
		// count(*) always returns one row, so result is 0 only when no message has smsstate 0.
		String sql = "SELECT count(*) as msgcount FROM users_sms WHERE smsstate = 0";

		Cursor cursorCount = querySQL(sql);
		if (cursorCount.moveToFirst()) {
			result = cursorCount.getInt(cursorCount.getColumnIndex("msgcount"));
		}
		cursorCount.close();

		return result;
	}

	public void correctAgentInfo() {
		// The name comes back null when the agent id is empty, no user row matches it, or the
		// row's name is NULL. In those cases the id and role are reloaded from preferences, which
		// may hold a value saved by autoLoginUser.
		String AgentName = getAgentInfo()[0];
		if (AgentName == null) {
			readAgentInfo(mContext);
		}
	}

	// get name, desc, login of agent
	public String[] getAgentInfo() {
		// The result always has three slots (name, desc, login), and all stay null when no agent
		// id is set or no user row matches. sqlEscapeString quotes the id so it is compared as a
		// string literal.
		String[] result = new String[3];
		if (sAgentId != null && sAgentId.length() > 0) {
			Cursor cursorUsers = querySQL("SELECT * FROM users WHERE userid = "
					+ DatabaseUtils.sqlEscapeString(sAgentId));
			if (cursorUsers.getCount() > 0) {
				if (cursorUsers.moveToFirst()) {
					result[0] = cursorUsers.getString(cursorUsers
							.getColumnIndex("name"));
					result[1] = cursorUsers.getString(cursorUsers
							.getColumnIndex("desc"));
					result[2] = cursorUsers.getString(cursorUsers
							.getColumnIndex("login"));
				}
			}
			cursorUsers.close();
		}
		return result;
	}

	// login the first user found in the users table
	public void autoLoginUser() {
		// The query has no ORDER BY, so "first" is whatever row SQLite returns first. The chosen
		// id and role are saved to preferences at once, so readAgentInfo and later instances see
		// the same agent.
		Cursor cursorUsers = querySQL("SELECT * FROM users");
		if (cursorUsers.getCount() > 0) {
			if (cursorUsers.moveToFirst()) {
				sAgentId = cursorUsers.getString(cursorUsers
						.getColumnIndex("userid"));
				sAgentRole = cursorUsers.getInt(cursorUsers
						.getColumnIndex("rolecode"));

				saveAgentInfo(mContext);
			}
		}
		cursorUsers.close();
	}

	private void logError(String msg, String error) {
		// The message is stored in a field because the Runnable reads it later on the UI thread.
		// Posting there lets this be called from any thread, and the dialog only offers an OK
		// button.
		errorMsg = msg + ":\n" + error;
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(mContext)
						.setMessage(errorMsg)
						.setTitle(android.R.string.dialog_alert_title)
						.setPositiveButton(android.R.string.ok, null)
						.setCancelable(true).show();
			}
		});
	}

}
