// Stand-in for ShareSDK's Douban platform: signs in as the local user, no network.
package cn.sharesdk.douban;

import cn.sharesdk.framework.Platform;

public class Douban extends Platform {
	public static final String NAME = "Douban";
	public static final int ID = 3;

	public Douban() {
		super(NAME, ID);
	}
}
