// Stand-in for Baidu's map event listener interface (see MapView for when each is called).
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public interface MKMapViewListener {
	void onMapMoveFinish();

	void onClickMapPoi(MapPoi poi);

	void onGetCurrentMap(Bitmap bitmap);

	/**
	 * Never called here; animateTo moves instantly.
	 */
	void onMapAnimationFinish();

	void onMapLoadFinish();
}
