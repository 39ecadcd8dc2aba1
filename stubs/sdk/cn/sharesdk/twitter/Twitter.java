// Stand-in for ShareSDK's Twitter platform: signs in as the local user, no network.
package cn.sharesdk.twitter;

import cn.sharesdk.framework.Platform;

public class Twitter extends Platform {
	public static final String NAME = "Twitter";
	public static final int ID = 6;

	public Twitter() {
		super(NAME, ID);
	}
}
