// Stand-in for ShareSDK's QZone platform: signs in as the local user, no network.
package cn.sharesdk.tencent.qzone;

import cn.sharesdk.framework.Platform;

public class QZone extends Platform {
	public static final String NAME = "QZone";
	public static final int ID = 2;

	public QZone() {
		super(NAME, ID);
	}
}
