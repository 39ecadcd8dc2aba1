// Stand-in for a ShareSDK social platform: a sign-in stand-in. showUser hands the app the local
// identity set with ShareSDK.setLocalUser; no social network is contacted.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.UUID;

public class Platform {
	public static final int ACTION_USER_INFOR = 1;
	public static final int ACTION_SHARE = 2;

	private final String name;
	private final int id;
	private PlatformActionListener listener;
	private PlatformDb db;

	protected Platform(String name, int id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	/** True after a sign-in (showUser) until removeAccount. */
	public boolean isValid() {
		return db != null;
	}

	public void removeAccount() {
		db = null;
	}

	/** There is no single-sign-on client to use or skip. */
	public void SSOSetting(boolean disable) {
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/** Signs in as the local user and reports its profile (id, nickname, icon) on the main thread. */
	public void showUser(String account) {
		String[] user = ShareSDK.localUser();
		// The token is a random id made at each sign-in, not a token issued by the social network.
		db = new PlatformDb(user[0], user[1], user[2], UUID.randomUUID().toString());
		final HashMap<String, Object> profile = new HashMap<String, Object>();
		profile.put("id", user[0]);
		profile.put("nickname", user[1]);
		profile.put("icon", user[2]);
		final PlatformActionListener l = listener;
		// Only onComplete is ever reported, whereas ShareSDK's own showUser also reports onError
		// on failure and onCancel when the user backs out.
		if (l != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					l.onComplete(Platform.this, ACTION_USER_INFOR, profile);
				}
			});
		}
	}

	public PlatformDb getDb() {
		return db == null ? new PlatformDb("", "", "", "") : db;
	}
}
