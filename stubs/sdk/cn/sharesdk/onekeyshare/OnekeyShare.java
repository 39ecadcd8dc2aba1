// Stand-in for ShareSDK's OnekeyShare: there is no chooser or editor, and no network. show()
// shares the content directly: to the platform set with setPlatform, or else to SinaWeibo,
// then reports onComplete(platform, Platform.ACTION_SHARE, content) on the main thread.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

public class OnekeyShare {
	private final HashMap<String, Object> content = new HashMap<String, Object>();
	private String platform;
	private PlatformActionListener callback;

	public void setNotification(int icon, String title) {
		// Only stored with the rest of the content; no notification is shown, whereas
		// OnekeyShare's own shows one while a share is sent.
		content.put("notificationIcon", icon);
		content.put("notificationTitle", title);
	}

	public void setTitle(String title) {
		content.put("title", title);
	}

	public void setTitleUrl(String titleUrl) {
		content.put("titleUrl", titleUrl);
	}

	public void setText(String text) {
		content.put("text", text);
	}

	public void setImagePath(String imagePath) {
		content.put("imagePath", imagePath);
	}

	public void setImageUrl(String imageUrl) {
		content.put("imageUrl", imageUrl);
	}

	public void setUrl(String url) {
		content.put("url", url);
	}

	public void setSite(String site) {
		content.put("site", site);
	}

	public void setSiteUrl(String siteUrl) {
		content.put("siteUrl", siteUrl);
	}

	/** Every share here is direct: there is no editor to skip, so this changes nothing. */
	public void setSilent(boolean silent) {
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void show(Context context) {
		final Platform p = ShareSDK.getPlatform(context, platform != null ? platform : SinaWeibo.NAME);
		final PlatformActionListener l = callback;
		// With no callback set, nothing happens at all, whereas OnekeyShare's own show still opens
		// its share page.
		if (p == null || l == null) {
			return;
		}
		final HashMap<String, Object> res = new HashMap<String, Object>(content);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				l.onComplete(p, Platform.ACTION_SHARE, res);
			}
		});
	}
}
