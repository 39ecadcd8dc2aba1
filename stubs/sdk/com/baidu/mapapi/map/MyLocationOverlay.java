// Stand-in for Baidu's "my location" overlay: holds the location data given to it;
// MapView.refresh() draws it as a dot.
package com.baidu.mapapi.map;

public class MyLocationOverlay extends Overlay {
	private LocationData data;

	public MyLocationOverlay(MapView mapView) {
	}

	public void setData(LocationData data) {
		this.data = data;
	}

	LocationData getData() {
		return data;
	}
}
