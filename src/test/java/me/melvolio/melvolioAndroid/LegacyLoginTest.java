/*
 * Drives the login activity started directly with a title and a follow-up action. Each test first
 * sets the ShareSDK local user, which is the identity the platform buttons report. On success, the
 * backend registers that uid, the app stores the user id and an uploaded avatar, and the activity
 * finishes with a result that carries the follow-up action back. The failure test covers an empty
 * uid and then a stopped server.
 */
package me.melvolio.melvolioAndroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import cn.sharesdk.framework.ShareSDK;

import melvolio.backend.BackendServer;
import melvolio.backend.Model;

import org.junit.Test;

/** The legacy login screen, started directly with its extras (nothing in the app starts it). */
public class LegacyLoginTest extends AppTestCase {

	private PageLoginActivityNoUsed open() {
		return follow(new Intent(app, PageLoginActivityNoUsed.class).putExtra("loginTitle", "登陆后就可以评论啦")
				.putExtra("whatToDoAfterLogin", "comment"));
	}

	@Test public void weiboLoginRegistersUploadsTheAvatarAndGoesBack() {
		ShareSDK.setLocalUser("weibo-9", "肉友甲", server.imgBase + "/avatar/9.png");
		PageLoginActivityNoUsed page = open();
		assertEquals("登陆后就可以评论啦", text(page, R.id.login_page_title_message));
		page.findViewById(R.id.LoginBtnSinaWeibo).performClick();
		waitFor(() -> page.isFinishing());
		Model.User u = server.userByUid("weibo-9");
		assertEquals(u.id, app.getUserID());
		assertTrue(u.icon.startsWith(server.imgBase + "/upload/"));
		assertEquals(u.icon, app.getUserIcon());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		assertEquals("yes", shadowOf(page).getResultIntent().getStringExtra("backFromLogin"));
		assertEquals("comment", shadowOf(page).getResultIntent().getStringExtra("whatToDoAfterLogin"));
	}

	@Test public void refusedOrFailedLoginStaysOnThePage() {
		// An empty uid counts as incomplete login data: the page shows an alert and the app stays
		// logged out.
		ShareSDK.setLocalUser("", "肉友甲", null);
		PageLoginActivityNoUsed page = open();
		page.findViewById(R.id.LoginBtnQQ).performClick();
		waitFor(() -> alert() != null);
		assertEquals("提示: 登录信息不完整，请重试", alertText(alert()));
		assertFalse(app.userIsLogin());

		// With the server down, the next platform login fails with the generic error toast and the
		// page stays open. The server is started again on the same port before the back button is
		// tried.
		server.stop();
		page.findViewById(R.id.LoginBtnDouban).performClick();
		waitFor(() -> "出错了，请重试".equals(toast()));
		assertEquals("出错了，请重试", toast());
		assertFalse(page.isFinishing());
		server = BackendServer.start(8765);

		page.findViewById(R.id.btnBack).performClick();
		assertTrue(page.isFinishing());
	}
}
