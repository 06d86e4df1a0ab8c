package com.quanolin.android.mobilesop.docs;

import static com.quanolin.android.mobilesop.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolin.android.mobilesop.R;
import com.quanolin.android.mobilesop.customer_info.CustomerInfoActivity;
import com.quanolin.android.mobilesop.operations.ExtPhotoFilesActivity;
import com.quanolin.android.mobilesop.operations.MainOperationsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test support for the document screens (of the documents and the goods documents tests): opens
 * the customer's documents and new documents, taps list rows, saves, takes pictures; the host's
 * media store.
 */
public final class DocScreens {

	/** The customer whose documents the tests work on (poses.tsv of the data folder). */
	public static final String POSID = "P001";
	static final String POSTITLE = "Green Market";

	private DocScreens() {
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

	/** A customer's documents, opened by the card's Operations button. */
	public static MainOperationsActivity openCustomerDocuments() {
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

	/** Proceed, then Save in the confirm dialog with the note. */
	public static void proceedAndSave(Activity screen, String note) {
		screen.findViewById(R.id.btProceed).performClick();
		idle();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) confirm.findViewById(R.id.doc_note)).setText(note);
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The camera app: writes a picture where the activity asked and hands back RESULT_OK. */
	public static File takePicture(ExtPhotoFilesActivity photos) throws Exception {
		Intent camera = shadowOf(photos).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File picture = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(photos).receiveResult(camera, Activity.RESULT_OK, null);
		idle();
		return picture;
	}

	static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}
}
