package com.quanolin.android.mobilesop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolin.android.mobilesop.db.DBMain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Test support: what the host (Android) does that Robolectric does not, and the screens driven
 * as the host runs them: started with the intents it delivers, results handed back, list rows
 * clicked, lists and the database read.
 */
public final class Host {

	private Host() {
	}

	/**
	 * The install on a device: the install grants the manifest's requested permissions (as it
	 * does for a low target; location for the maps), and the device holds the sticky battery
	 * broadcast (BatteryInfo reads it: documents and route changes record the battery level).
	 */
	public static void install() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	/**
	 * The intent as Android delivers it to another activity: marshalled, so that the receiver
	 * gets its own copies of the extras (Robolectric would hand over the very objects).
	 */
	public static Intent delivered(Intent intent) {
		if (intent == null)
			return null;
		Parcel parcel = Parcel.obtain();
		try {
			intent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			Intent copy = Intent.CREATOR.createFromParcel(parcel);
			copy.setExtrasClassLoader(Host.class.getClassLoader());
			return copy;
		} finally {
			parcel.recycle();
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, delivered(intent)).setup().get();
		idle();
		return activity;
	}

	/** The activity the caller started for a result last, checked by class. */
	public static Intent started(Activity caller, Class<?> cls) {
		ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
		assertNotNull(cls.getSimpleName() + " not started", next);
		assertEquals(cls.getName(), next.intent.getComponent().getClassName());
		return next.intent;
	}

	/** Hands the finished child's result back to its caller, as the system does. */
	public static void returnResult(Activity caller, Intent request, Activity child) {
		assertTrue("the screen is still open", child.isFinishing());
		shadowOf(caller).receiveResult(request, shadowOf(child).getResultCode(), delivered(shadowOf(child).getResultIntent()));
		idle();
	}

	public static void back(Activity activity) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	public static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	public static void clickPreference(PreferenceActivity activity, String key) {
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == activity.findPreference(key))
				click(list, i);
	}

	/** The text each row of the list shows. */
	public static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(text(list.getAdapter().getView(i, null, list)));
		return rows;
	}

	/** The visible text of a view and its children, separated by " | ". */
	public static String text(View view) {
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

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Rows of the app's database, column name to text. */
	public static List<Map<String, String>> query(Context context, String sql, String... args) {
		DBMain db = new DBMain(context);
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
