/*
 * Stand-in for the Google Maps v1 library (a renderer and service that can't be had here):
 * a layer drawn on a MapView and offered its touches and taps. Every default does nothing.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

	/** Called twice per frame, first with shadow true, then false. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true to keep the event from the overlays below and from the map. */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	/** Returns true to keep the event from the overlays below. */
	public boolean onTrackballEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	/** A single tap at point p; returns true to keep it from the overlays below. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
