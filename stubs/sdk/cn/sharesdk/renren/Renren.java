// Stand-in for ShareSDK's Renren platform: signs in as the local user, no network.
package cn.sharesdk.renren;

import cn.sharesdk.framework.Platform;

public class Renren extends Platform {
	public static final String NAME = "Renren";
	public static final int ID = 4;

	public Renren() {
		super(NAME, ID);
	}
}
