/*
 * Stand-in for the Google Maps v1 library (a renderer and service that can't be had here):
 * follows the device location through android.location.LocationManager and draws it as a dot.
 * Fixes arrive on the main looper and go to onLocationChanged.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {

	private static final long MIN_TIME_MS = 1000;
	private static final float MIN_DISTANCE_M = 0;
	private static final float DOT_RADIUS_DP = 6;

	private final LocationManager locationManager;
	private final MapView mapView;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private boolean enabled = false;
	private GeoPoint myLocation = null;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.mapView = mapView;
	}

	/**
	 * Asks the GPS and network providers for fixes on the main looper. Returns false if no
	 * provider could be asked (none present, or no location permission).
	 */
	public boolean enableMyLocation() {
		if (enabled) {
			return true;
		}
		if (locationManager == null) {
			return false;
		}
		List<String> present = locationManager.getAllProviders();
		String[] wanted = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		for (String provider : wanted) {
			if (present.contains(provider)) {
				try {
					locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M,
							this, Looper.getMainLooper());
					enabled = true;
				} catch (SecurityException e) {
					// No location permission: this provider is left out.
				}
			}
		}
		return enabled;
	}

	/** Stops the fixes; the last position is kept. */
	public void disableMyLocation() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		enabled = false;
		mapView.postInvalidate();
	}

	public boolean isMyLocationEnabled() {
		return enabled;
	}

	/** The last fix as a point, or null before the first fix. */
	public GeoPoint getMyLocation() {
		return myLocation;
	}

	/**
	 * Runs the runnable on the UI thread once a fix exists: posted at once if there is one
	 * (returning true), otherwise kept until the first fix (returning false).
	 */
	public boolean runOnFirstFix(Runnable runnable) {
		if (myLocation != null) {
			uiHandler.post(runnable);
			return true;
		}
		firstFixRunnables.add(runnable);
		return false;
	}

	/** Takes a fix: keeps it, releases the waiting runnables and redraws the map. */
	@Override
	public void onLocationChanged(Location location) {
		myLocation = new GeoPoint((int) (location.getLatitude() * 1E6),
				(int) (location.getLongitude() * 1E6));
		for (Runnable runnable : firstFixRunnables) {
			uiHandler.post(runnable);
		}
		firstFixRunnables.clear();
		mapView.postInvalidate();
	}

	// Older Android versions declare these without a default, so they are kept here, empty.

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/** Draws a blue dot at the last fix while enabled; nothing in the shadow pass. */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || !enabled || myLocation == null) {
			return;
		}
		Point p = mapView.toScreen(myLocation);
		float radius = DOT_RADIUS_DP * mapView.getResources().getDisplayMetrics().density;
		paint.setColor(Color.WHITE);
		canvas.drawCircle(p.x, p.y, radius + 2, paint);
		paint.setColor(Color.rgb(40, 110, 230));
		canvas.drawCircle(p.x, p.y, radius, paint);
	}
}
