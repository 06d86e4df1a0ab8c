package com.quanolin.android.mobilesop;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's managed dialogs as Android runs them. Robolectric's ShadowActivity.showDialog calls
 * onPrepareDialog before the dialog is created (so the views of an AlertDialog's custom layout are
 * not there yet) and only the first time; Android creates the dialog (dispatchOnCreate) first and
 * prepares it on every showDialog. The screens' keypad dialog (dialogs.enterNumber) relies on
 * that.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {

	private final Map<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

	@Implementation
	@Override
	protected void showDialog(int id) {
		showDialog(id, null);
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		ActivityReflector activity = reflector(ActivityReflector.class, realActivity);
		Dialog dialog = dialogs.get(id);
		if (dialog == null) {
			dialog = activity.onCreateDialog(id);
			if (dialog == null)
				return false;
			dialog.create();
			dialogs.put(id, dialog);
		}
		if (args == null)
			activity.onPrepareDialog(id, dialog);
		else
			activity.onPrepareDialog(id, dialog, args);
		dialog.show();
		return true;
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		Dialog dialog = dialogs.get(id);
		if (dialog == null)
			throw new IllegalArgumentException("no dialog with id " + id + " was ever shown via Activity#showDialog");
		dialog.dismiss();
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		Dialog dialog = dialogs.remove(id);
		if (dialog != null)
			dialog.dismiss();
	}

	@Override
	public Dialog getDialogById(int id) {
		return dialogs.get(id);
	}
}
