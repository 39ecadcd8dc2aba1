// Stand-in for the ShareSDK entry point: one local Platform object per platform name, and the
// local identity that the sign-in stand-in hands out (a setting; no social network is contacted).
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

import cn.sharesdk.douban.Douban;
import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.twitter.Twitter;

public class ShareSDK {
	private static final HashMap<String, Platform> platforms = new HashMap<String, Platform>();
	private static Context appContext;
	private static String localUid, localNickname, localIconUrl;

	public static void initSDK(Context context) {
		appContext = context.getApplicationContext();
	}

	/** Sets the identity every platform signs in as; a null uid goes back to the default user. */
	public static void setLocalUser(String uid, String nickname, String iconUrl) {
		localUid = uid;
		localNickname = nickname;
		localIconUrl = iconUrl;
	}

	/** The same object for the same name; null for a name that is no platform here. */
	public static synchronized Platform getPlatform(Context context, String name) {
		if (appContext == null && context != null) {
			initSDK(context);
		}
		Platform p = platforms.get(name);
		if (p == null) {
			if (SinaWeibo.NAME.equals(name)) {
				p = new SinaWeibo();
			} else if (QZone.NAME.equals(name)) {
				p = new QZone();
			} else if (Douban.NAME.equals(name)) {
				p = new Douban();
			} else if (Renren.NAME.equals(name)) {
				p = new Renren();
			} else if (Facebook.NAME.equals(name)) {
				p = new Facebook();
			} else if (Twitter.NAME.equals(name)) {
				p = new Twitter();
			} else {
				return null;
			}
			platforms.put(name, p);
		}
		return p;
	}

	/**
	 * {uid, nickname, iconUrl} of the local user. The default user's icon is an address under the
	 * app's own image host setting (string oss_image_base_url), if the app has one.
	 */
	static String[] localUser() {
		if (localUid != null) {
			return new String[] { localUid, localNickname == null ? localUid : localNickname,
					localIconUrl == null ? "" : localIconUrl };
		}
		String icon = "";
		if (appContext != null) {
			int res = appContext.getResources().getIdentifier("oss_image_base_url", "string",
					appContext.getPackageName());
			if (res != 0) {
				icon = appContext.getString(res) + "/avatar/local_user.png";
			}
		}
		return new String[] { "local_user", "本机用户", icon };
	}
}
