// Stand-in for Baidu's map engine manager: the plain map needs no engine, so these do nothing.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	public BMapManager(Context context) {
	}

	/** The listener (engine and key events) is never called: there is no engine. */
	public boolean init(Object generalListener) {
		// Always true: no key is checked and nothing is started.
		return true;
	}

	public boolean start() {
		return true;
	}

	public boolean stop() {
		return true;
	}

	public void destroy() {
	}
}
