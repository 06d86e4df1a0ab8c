/*
 * Stand-in for the Google Maps v1 library (a renderer and service that can't be had here):
 * a plain background with the overlays drawn on it. Points map linearly to pixels around the
 * centre, at a scale set by the zoom level. Touches go to the overlays, top one first; a touch
 * none of them takes pans the map, and a single tap goes to their onTap.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapView extends ViewGroup {

	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	private static final int MAP_COLOR = Color.rgb(236, 232, 222);
	private static final int SATELLITE_COLOR = Color.rgb(64, 72, 64);

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final GestureDetector gestures;

	private final Projection projection = new Projection() {
		@Override
		public GeoPoint fromPixels(int x, int y) {
			return fromScreen(x, y);
		}
	};

	private int centerLatE6 = 0;
	private int centerLonE6 = 0;
	private int zoomLevel = MIN_ZOOM;
	private boolean satellite = false;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				dispatchTap(fromScreen(Math.round(e.getX()), Math.round(e.getY())));
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				pan(distanceX, distanceY);
				return true;
			}
		});
	}

	/** Does nothing: the stand-in has no zoom buttons. */
	public void setBuiltInZoomControls(boolean on) {
	}

	/** Changes only the background colour of the plain map. */
	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public MapController getController() {
		return controller;
	}

	/** The overlays, drawn in list order; the last one is on top. */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The stand-in has no child views of its own to place.
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? SATELLITE_COLOR : MAP_COLOR);
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (Overlay overlay : topFirst()) {
			if (overlay.onTouchEvent(event, this)) {
				return true;
			}
		}
		gestures.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		for (Overlay overlay : topFirst()) {
			if (overlay.onTrackballEvent(event, this)) {
				return true;
			}
		}
		return super.onTrackballEvent(event);
	}

	/** Pixels per microdegree at a zoom level: 512 pixels span the world at level 1. */
	static double scale(int zoom) {
		return 256.0 * (1 << zoom) / 360e6;
	}

	/** The pixel at which a point is drawn. */
	Point toScreen(GeoPoint p) {
		double scale = scale(zoomLevel);
		int x = getWidth() / 2 + (int) Math.round((p.getLongitudeE6() - centerLonE6) * scale);
		int y = getHeight() / 2 - (int) Math.round((p.getLatitudeE6() - centerLatE6) * scale);
		return new Point(x, y);
	}

	/** The point drawn at a pixel, with latitude kept within the poles and longitude wrapped. */
	GeoPoint fromScreen(int x, int y) {
		double scale = scale(zoomLevel);
		long lat = centerLatE6 - Math.round((y - getHeight() / 2) / scale);
		long lon = centerLonE6 + Math.round((x - getWidth() / 2) / scale);
		lat = Math.max(-90000000L, Math.min(90000000L, lat));
		lon = ((lon + 180000000L) % 360000000L + 360000000L) % 360000000L - 180000000L;
		return new GeoPoint((int) lat, (int) lon);
	}

	void setCenter(GeoPoint p) {
		centerLatE6 = p.getLatitudeE6();
		centerLonE6 = p.getLongitudeE6();
		invalidate();
	}

	int setZoomLevel(int zoom) {
		zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		invalidate();
		return zoomLevel;
	}

	private void pan(float dx, float dy) {
		setCenter(fromScreen(getWidth() / 2 + Math.round(dx), getHeight() / 2 + Math.round(dy)));
	}

	private void dispatchTap(GeoPoint p) {
		for (Overlay overlay : topFirst()) {
			if (overlay.onTap(p, this)) {
				return;
			}
		}
	}

	/** A copy of the overlays, top one first, so a handler may change the list. */
	private List<Overlay> topFirst() {
		List<Overlay> list = new ArrayList<Overlay>(overlays);
		Collections.reverse(list);
		return list;
	}
}
