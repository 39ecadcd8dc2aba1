// Stand-in for Baidu's MapView: no map tiles and no network. A plain view holding its overlays:
// refresh() puts a small marker view on it for each item of each ItemizedOverlay (a click on a
// marker calls that overlay's onTap(index)) and a dot for each MyLocationOverlay; a click on the
// map itself calls every ItemizedOverlay's onTap(GeoPoint, MapView) with the point tapped.
// Spans: zoom level z shows 360/2^(z-1) degrees of longitude and 180/2^(z-1) of latitude
// (level 1 = the whole world, each level halves them); points are placed linearly in that window.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapView extends FrameLayout {
	private final ArrayList<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	/** Views placed at a map point: markers, location dots, popups; value = {latE6, lonE6, yOffset}. */
	private final HashMap<View, int[]> anchors = new HashMap<View, int[]>();
	private final ArrayList<View> drawn = new ArrayList<View>();
	private MKMapViewListener listener;
	private boolean loadReported;
	private float touchX = -1, touchY = -1;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFEAE6DC);
		setClickable(true);
	}

	/** The plain map has no zoom buttons. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public MapController getController() {
		return controller;
	}

	/** onMapLoadFinish is reported once; onMapMoveFinish after each setCenter/animateTo (posted). */
	public void regMapViewListener(BMapManager manager, MKMapViewListener listener) {
		this.listener = listener;
		if (!loadReported) {
			loadReported = true;
			post(new Runnable() {
				@Override
				public void run() {
					if (MapView.this.listener != null) {
						MapView.this.listener.onMapLoadFinish();
					}
				}
			});
		}
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return controller.getCenter();
	}

	public int getLongitudeSpan() {
		return (int) (360e6 / (1 << (controller.getZoom() - 1)));
	}

	public int getLatitudeSpan() {
		return (int) (180e6 / (1 << (controller.getZoom() - 1)));
	}

	/** Redraws the overlays' markers (popups stay). */
	public void refresh() {
		for (View v : drawn) {
			removeView(v);
		}
		drawn.clear();
		int size = (int) (32 * getResources().getDisplayMetrics().density);
		for (Overlay o : overlays) {
			if (o instanceof ItemizedOverlay) {
				final ItemizedOverlay<?> overlay = (ItemizedOverlay<?>) o;
				for (int i = 0; i < overlay.size(); i++) {
					final int index = i;
					ImageView marker = new ImageView(getContext());
					marker.setImageDrawable(overlay.markerOf(i));
					marker.setScaleType(ImageView.ScaleType.FIT_CENTER);
					marker.setContentDescription(overlay.getItem(i).getTitle());
					marker.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							overlay.onTap(index);
						}
					});
					draw(marker, overlay.getItem(i).getPoint(), size, 0);
				}
			} else if (o instanceof MyLocationOverlay && ((MyLocationOverlay) o).getData() != null) {
				LocationData d = ((MyLocationOverlay) o).getData();
				ShapeDrawable dot = new ShapeDrawable(new OvalShape());
				dot.getPaint().setColor(Color.BLUE);
				View v = new View(getContext());
				v.setBackground(dot);
				draw(v, new GeoPoint((int) (d.latitude * 1e6), (int) (d.longitude * 1e6)), size / 2, -size / 4);
			}
		}
	}

	private void draw(View v, GeoPoint point, int size, int yOffset) {
		addView(v, drawn.size(), new FrameLayout.LayoutParams(size, size));
		drawn.add(v);
		anchors.put(v, new int[] { point.getLatitudeE6(), point.getLongitudeE6(), yOffset });
	}

	/** Puts v on the map with its bottom centre yOffset pixels above point. */
	void addAnchored(View v, GeoPoint point, int yOffset) {
		addView(v, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		anchors.put(v, new int[] { point.getLatitudeE6(), point.getLongitudeE6(), yOffset });
	}

	@Override
	public void onViewRemoved(View child) {
		super.onViewRemoved(child);
		anchors.remove(child);
	}

	void centerChanged() {
		requestLayout();
		final MKMapViewListener l = listener;
		if (l != null) {
			post(new Runnable() {
				@Override
				public void run() {
					l.onMapMoveFinish();
				}
			});
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			int[] a = anchors.get(c);
			if (a != null) {
				int x = xOf(a[1]);
				int y = yOf(a[0]) - a[2];
				int w = c.getMeasuredWidth();
				c.layout(x - w / 2, y - c.getMeasuredHeight(), x - w / 2 + w, y);
			}
		}
	}

	private int xOf(int lonE6) {
		return getWidth() / 2 + (int) ((long) (lonE6 - getMapCenter().getLongitudeE6()) * getWidth() / getLongitudeSpan());
	}

	private int yOf(int latE6) {
		return getHeight() / 2 - (int) ((long) (latE6 - getMapCenter().getLatitudeE6()) * getHeight() / getLatitudeSpan());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			touchX = event.getX();
			touchY = event.getY();
		}
		return super.onTouchEvent(event);
	}

	/** A tap off the markers: at the last touch, or at the centre when clicked without one. */
	@Override
	public boolean performClick() {
		super.performClick();
		GeoPoint center = getMapCenter();
		GeoPoint pt = center;
		if (touchX >= 0 && getWidth() > 0 && getHeight() > 0) {
			pt = new GeoPoint(
					center.getLatitudeE6() - (int) ((touchY - getHeight() / 2f) * getLatitudeSpan() / getHeight()),
					center.getLongitudeE6() + (int) ((touchX - getWidth() / 2f) * getLongitudeSpan() / getWidth()));
		}
		touchX = touchY = -1;
		for (Overlay o : new ArrayList<Overlay>(overlays)) {
			if (o instanceof ItemizedOverlay) {
				((ItemizedOverlay<?>) o).onTap(pt, this);
			}
		}
		return true;
	}

	/**
	 * Empty here and in onResume, while Baidu's MapView uses both calls to follow the activity
	 * lifecycle.
	 */
	public void onPause() {
	}

	public void onResume() {
	}

	public void destroy() {
		listener = null;
		overlays.clear();
		removeAllViews();
		drawn.clear();
	}
}
