/*
 * Stand-in for the Google Maps v1 library (a renderer and service that can't be had here):
 * an overlay of markers, all drawn with the default marker at their points. A tap is tested
 * against the drawn markers, top one first, and a hit goes to onTap(index).
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();
	private int lastFocusedIndex = -1;

	/** The marker is drawn with its bounds placed on each item's point. */
	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Makes the item at an index, for 0 <= index < size(). */
	protected abstract Item createItem(int i);

	public abstract int size();

	/** Rereads size() and createItem(i); the overlay shows only what was read here. */
	protected final void populate() {
		items.clear();
		int count = size();
		for (int i = 0; i < count; i++) {
			items.add(createItem(i));
		}
	}

	/** Kept only: the stand-in draws no focus. */
	protected void setLastFocusedIndex(int index) {
		lastFocusedIndex = index;
	}

	/** Sets the bounds so the marker's bottom centre sits on the point; returns the marker. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		int height = marker.getIntrinsicHeight();
		marker.setBounds(-width / 2, -height, width - width / 2, 0);
		return marker;
	}

	/** Latitude span of the items read by populate(); 0 without items. */
	public int getLatSpanE6() {
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (Item item : items) {
			if (item != null) {
				min = Math.min(min, item.getPoint().getLatitudeE6());
				max = Math.max(max, item.getPoint().getLatitudeE6());
			}
		}
		return max < min ? 0 : max - min;
	}

	/** Longitude span of the items read by populate(); 0 without items. */
	public int getLonSpanE6() {
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (Item item : items) {
			if (item != null) {
				min = Math.min(min, item.getPoint().getLongitudeE6());
				max = Math.max(max, item.getPoint().getLongitudeE6());
			}
		}
		return max < min ? 0 : max - min;
	}

	/** Draws the marker at each item's point, in item order; nothing in the shadow pass. */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		for (Item item : items) {
			if (item != null) {
				Point p = mapView.toScreen(item.getPoint());
				canvas.save();
				canvas.translate(p.x, p.y);
				defaultMarker.draw(canvas);
				canvas.restore();
			}
		}
	}

	/** Finds the topmost marker drawn under the tap and hands its index to onTap(int). */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.toScreen(p);
		Rect bounds = defaultMarker.getBounds();
		for (int i = items.size() - 1; i >= 0; i--) {
			Item item = items.get(i);
			if (item != null) {
				Point at = mapView.toScreen(item.getPoint());
				if (bounds.contains(tap.x - at.x, tap.y - at.y)) {
					return onTap(i);
				}
			}
		}
		return false;
	}

	/** A tap on the marker of the item at index; returns true if handled. */
	protected boolean onTap(int index) {
		return false;
	}
}
