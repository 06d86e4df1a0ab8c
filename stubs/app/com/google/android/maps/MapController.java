/*
 * Stand-in for the Google Maps v1 library (a renderer and service that can't be had here):
 * moves and zooms its MapView. Moves are immediate, without animation.
 */
package com.google.android.maps;

public final class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Sets the zoom level, kept within the map's range, and returns the level set. */
	public int setZoom(int zoomLevel) {
		return mapView.setZoomLevel(zoomLevel);
	}

	/** Centres the map on the point. */
	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	/**
	 * Sets the highest zoom level at which both spans fit in the view. Before the view is laid
	 * out it has no size, and the zoom level is left as it is.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int width = mapView.getWidth();
		int height = mapView.getHeight();
		if (width <= 0 || height <= 0) {
			return;
		}
		int zoom = MapView.MAX_ZOOM;
		while (zoom > MapView.MIN_ZOOM
				&& (Math.abs(latSpanE6) * MapView.scale(zoom) > height
						|| Math.abs(lonSpanE6) * MapView.scale(zoom) > width)) {
			zoom--;
		}
		mapView.setZoomLevel(zoom);
	}
}
