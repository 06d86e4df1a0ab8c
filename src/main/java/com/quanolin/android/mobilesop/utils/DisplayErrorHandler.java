package com.quanolin.android.mobilesop.utils;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows an error text in an alert with an OK button.
 */
public final class DisplayErrorHandler {

	private DisplayErrorHandler() {
	}

	public static void displayError(Context context, String error) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(error)
				.setTitle(android.R.string.dialog_alert_title)
				.setPositiveButton(android.R.string.ok, null)
				.setCancelable(true)
				.show();
	}
}
