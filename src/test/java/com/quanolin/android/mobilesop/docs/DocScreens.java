package com.quanolin.android.mobilesop.docs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolin.android.mobilesop.R;
import com.quanolin.android.mobilesop.customer_info.CustomerInfoActivity;
import com.quanolin.android.mobilesop.db.DBMain;
import com.quanolin.android.mobilesop.operations.MainOperationsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test support for the document screens: starts screens the way their callers do, hands results
 * back, reads lists and the database.
 */
final class DocScreens {

	/** The customer whose documents the tests work on (poses.tsv of the data folder). */
	static final String POSID = "P001";
	static final String POSTITLE = "Green Market";

	private DocScreens() {
	}

	/** The install grants a low target's manifest permissions (location for the map). */
	static void grantPermissions() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
	}

	/** The host's battery: the sticky broadcast a device always holds (BatteryInfo reads it). */
	static void hostBattery() {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	/**
	 * The host's media store. Starting the camera with a file:// output makes Android ask it to
	 * scan the file (Intent.migrateExtraStreamToClipData) and hand the camera the uri it gives back;
	 * this stand-in gives back the file's own uri, where the camera then writes.
	 */
	static void hostMediaStore() {
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}

	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new java.io.File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The intent as Android delivers it to another activity: marshalled, so that the receiver
	 * gets its own copies of the extras (Robolectric would hand over the very objects).
	 */
	static Intent delivered(Intent intent) {
		if (intent == null)
			return null;
		Parcel parcel = Parcel.obtain();
		try {
			intent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			Intent copy = Intent.CREATOR.createFromParcel(parcel);
			copy.setExtrasClassLoader(DocScreens.class.getClassLoader());
			return copy;
		} finally {
			parcel.recycle();
		}
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, delivered(intent)).setup().get();
		idle();
		return activity;
	}

	/** The activity the caller started for a result last, checked by class. */
	static Intent started(Activity caller, Class<?> cls) {
		ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
		assertNotNull("no activity started", next);
		assertTrue(next.intent.getComponent().getClassName(), next.intent.getComponent().getClassName().equals(cls.getName()));
		return next.intent;
	}

	/** Hands the finished child's result back to its caller, as the system does. */
	static void returnResult(Activity caller, Intent request, Activity child) {
		assertTrue("the screen is still open", child.isFinishing());
		shadowOf(caller).receiveResult(request, shadowOf(child).getResultCode(), delivered(shadowOf(child).getResultIntent()));
		idle();
	}

	/** A customer's documents, opened by the card's Operations button. */
	static MainOperationsActivity openCustomerDocuments() {
		Intent cardIntent = new Intent(RuntimeEnvironment.getApplication(), CustomerInfoActivity.class)
				.putExtra("routeid", "").putExtra("posid", POSID).putExtra("postitle", POSTITLE);
		CustomerInfoActivity card = start(CustomerInfoActivity.class, cardIntent);
		card.findViewById(R.id.btOperations).performClick();
		idle();
		return start(MainOperationsActivity.class, started(card, MainOperationsActivity.class));
	}

	/** "New document" of the customer's documents, then the operation type named. */
	static Intent newDocument(MainOperationsActivity documents, String typeName, Class<?> screen) {
		documents.findViewById(R.id.btDocAdd).performClick();
		idle();
		ListView types = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.values_list);
		click(types, typeName);
		return started(documents, screen);
	}

	/** Taps the first list row showing the text. */
	static void click(ListView list, String text) {
		int position = positionOf(list, text);
		assertTrue("no row shows " + text + " in " + rows(list), position >= 0);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	static int positionOf(ListView list, String text) {
		List<String> rows = rows(list);
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).contains(text))
				return i;
		return -1;
	}

	/** The text each row of the list shows. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(text(list.getAdapter().getView(i, null, list)));
		return rows;
	}

	/** The visible text of a view and its children, separated by " | ". */
	static String text(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(sb.length() > 0 ? " | " : "").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), sb);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Proceed, then Save in the confirm dialog with the note. */
	static void proceedAndSave(Activity screen, String note) {
		screen.findViewById(R.id.btProceed).performClick();
		idle();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) confirm.findViewById(R.id.doc_note)).setText(note);
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Rows of the app's database, column name to text. */
	static List<Map<String, String>> query(Activity activity, String sql, String... args) {
		DBMain db = new DBMain(activity);
		db.openDB();
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		Cursor cursor = db.db.rawQuery(sql, args);
		while (cursor.moveToNext()) {
			Map<String, String> row = new HashMap<String, String>();
			for (int i = 0; i < cursor.getColumnCount(); i++)
				row.put(cursor.getColumnName(i), cursor.getString(i));
			rows.add(row);
		}
		cursor.close();
		db.closeDB();
		return rows;
	}
}
