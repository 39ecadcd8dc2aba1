// Stand-in for Baidu's marker overlay: holds items; MapView.refresh() draws each as a marker view
// whose click calls onTap(index). A tap on the map elsewhere calls onTap(GeoPoint, MapView).
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;

public class ItemizedOverlay<T extends OverlayItem> extends Overlay {
	private final ArrayList<T> items = new ArrayList<T>();
	private final Drawable defaultMarker;

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		this.defaultMarker = defaultMarker;
	}

	public void addItem(T item) {
		items.add(item);
	}

	public T getItem(int index) {
		return items.get(index);
	}

	public int size() {
		return items.size();
	}

	/** The item's own marker, or the overlay's. */
	Drawable markerOf(int index) {
		Drawable marker = items.get(index).getMarker();
		return marker != null ? marker : defaultMarker;
	}

	/** The marker of item index was tapped. */
	protected boolean onTap(int index) {
		return false;
	}

	/** The map was tapped at pt, off the markers. */
	public boolean onTap(GeoPoint pt, MapView mapView) {
		return false;
	}
}
