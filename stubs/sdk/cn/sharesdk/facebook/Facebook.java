// Stand-in for ShareSDK's Facebook platform: signs in as the local user, no network.
package cn.sharesdk.facebook;

import cn.sharesdk.framework.Platform;

public class Facebook extends Platform {
	public static final String NAME = "Facebook";
	public static final int ID = 5;

	public Facebook() {
		super(NAME, ID);
	}
}
