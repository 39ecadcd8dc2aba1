// Stand-in for ShareSDK's stored account of a platform: the local identity of the last sign-in.
package cn.sharesdk.framework;

public class PlatformDb {
	private final String userId;
	private final String userName;
	private final String userIcon;
	private final String token;

	PlatformDb(String userId, String userName, String userIcon, String token) {
		this.userId = userId;
		this.userName = userName;
		this.userIcon = userIcon;
		this.token = token;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserIcon() {
		return userIcon;
	}

	public String getToken() {
		return token;
	}
}
