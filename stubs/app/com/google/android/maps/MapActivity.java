/*
 * Stand-in for the Google Maps v1 library (a renderer and service that can't be had here):
 * the activity that hosts a MapView. The lifecycle methods are left to Activity.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	/** Whether the activity shows a route; the stand-in never asks. */
	protected abstract boolean isRouteDisplayed();

	/** Whether the activity shows the device location; false unless overridden. */
	protected boolean isLocationDisplayed() {
		return false;
	}
}
