// Stand-in for Baidu's location client: no positioning service. The position is a setting
// (setLocalPosition); start() and each requestLocation() while started hand it to the listeners
// on the main thread, or null when no position is set.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class LocationClient {
	private static volatile double[] localPosition;
	private final ArrayList<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private volatile boolean started;

	public LocationClient(Context context) {
	}

	/** The position (degrees) every client reports from now on. */
	public static void setLocalPosition(double latitude, double longitude) {
		localPosition = new double[] { latitude, longitude };
	}

	/** No position: clients report null ("can't locate"). This is the starting state. */
	public static void clearLocalPosition() {
		localPosition = null;
	}

	public synchronized void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	/**
	 * The options are ignored, so coordinate type, mode and address requests change nothing,
	 * unlike Baidu's client, which applies them.
	 */
	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
		started = true;
		deliver();
	}

	public boolean isStarted() {
		return started;
	}

	public void requestLocation() {
		if (started) {
			deliver();
		}
	}

	public void stop() {
		started = false;
	}

	private synchronized void deliver() {
		double[] pos = localPosition;
		final BDLocation location = pos == null ? null : new BDLocation(pos[0], pos[1]);
		final ArrayList<BDLocationListener> to = new ArrayList<BDLocationListener>(listeners);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (BDLocationListener l : to) {
					l.onReceiveLocation(location);
				}
			}
		});
	}
}
