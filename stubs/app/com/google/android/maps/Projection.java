/*
 * Stand-in for the Google Maps v1 library (a renderer and service that can't be had here):
 * converts screen pixels of a MapView back to a point on the map.
 */
package com.google.android.maps;

public interface Projection {

	/** The point drawn at pixel (x, y) of the MapView. */
	GeoPoint fromPixels(int x, int y);
}
