// Stand-in for ShareSDK's SinaWeibo platform: signs in as the local user, no network.
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {
	public static final String NAME = "SinaWeibo";
	public static final int ID = 1;

	public SinaWeibo() {
		super(NAME, ID);
	}
}
