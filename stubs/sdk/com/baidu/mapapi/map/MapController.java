// Stand-in for Baidu's map controller: keeps the centre and zoom level of its MapView.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
	private final MapView mapView;
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = 12;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		center = point;
		mapView.centerChanged();
	}

	/** No animation: the centre moves at once. */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/** Levels 1 (whole world) to 19; see MapView.getLongitudeSpan. */
	public int setZoom(int level) {
		zoom = Math.max(1, Math.min(19, level));
		mapView.requestLayout();
		return zoom;
	}

	GeoPoint getCenter() {
		return center;
	}

	int getZoom() {
		return zoom;
	}
}
