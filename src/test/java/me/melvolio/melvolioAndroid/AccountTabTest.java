/*
 * Robolectric tests of the account tab, run against the fake server and app set up by AppTestCase.
 * They cover logging in through the web login page and through the social login listener. They
 * also cover the counts, badges and account label shown once logged in, the rows that open other
 * screens, logging out, the badge thread's lifecycle across tab switches and the back-key exit
 * dialog. Most tests seed users, messages or follows on the server first, then start the app and
 * pick the account tab. They wait on asynchronous loads before asserting.
 */
package me.melvolio.melvolioAndroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import java.lang.reflect.Field;
import java.util.HashMap;

import me.melvolio.melvolioAndroid.module.MyOnClickListener;
import melvolio.backend.Model;

import org.junit.Test;

public class AccountTabTest extends AppTestCase {

	/**
	 * Selects the account radio button on the main screen and casts the tab it yields to
	 * MainAccountActivity.
	 */
	private MainAccountActivity accountTab(MainActivity main) {
		return (MainAccountActivity) tab(main, R.id.radio_button_main_tab_account);
	}

	/**
	 * Returns the visibility constant of a view, so it can be compared with VISIBLE or GONE.
	 */
	private static int shown(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	@Test public void loggedOutTabLogsInThroughTheLoginPageAndComesBackLoggedIn() {
		MainAccountActivity acc = accountTab(startApp());
		assertEquals(View.VISIBLE, shown(acc, R.id.accountLoginBtn));
		assertEquals(View.GONE, shown(acc, R.id.MainAccountActivityLogoutButton));
		assertEquals(View.GONE, shown(acc, R.id.accountLoggedHead));

		acc.findViewById(R.id.accountLoginBtn).performClick();
		Intent loginPage = opened(PageWebViewActivity.class);
		// The login page's URL must be the app web base followed by "login".
		assertEquals(app.getString(R.string.api_app_web_url) + "login", loginPage.getStringExtra("url"));
		// the page's Weibo login, syncing to the platform: stores the user, uploads the avatar, shares and goes back
		ShareSDK.setLocalUser("weibo-8", "肉友八", app.getString(R.string.oss_image_base_url) + "/avatar/weibo-8.png");
		PageWebViewActivity page = follow(loginPage);
		// The JS call asks for a Weibo login with sync on and a follow-up action of "comment".
		// That action is expected back as the whatToDoAfterLogin extra, and sync is expected to
		// produce one share log.
		page.jsCall("{\"task\":\"loginAction\",\"type\":\"Weibo\",\"toDoAfterLogin\":\"comment\",\"ifSync\":\"yes\"}");
		waitFor(page::isFinishing);
		Model.User u = server.userByUid("weibo-8");
		assertEquals(SinaWeibo.ID, u.type);
		assertTrue(u.hasToken("social"));
		assertTrue(app.userIsLogin());
		assertEquals(u.id, app.getUserID());
		assertEquals("肉友八", app.getSharedPreferences(MyApp.USER_SETTING_FILE, 0).getString("userName", ""));
		// The stored icon must be the server's re-hosted copy under /upload/, not the avatar URL
		// the social user was given.
		assertTrue(u.icon, u.icon.startsWith(server.imgBase + "/upload/"));
		assertEquals(u.icon, app.getUserIcon());
		waitFor(() -> server.shareLogs.size() == 1);
		assertEquals(SinaWeibo.ID + "", server.shareLogs.get(0).value);
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		assertEquals("yes", shadowOf(page).getResultIntent().getStringExtra("backFromLogin"));
		assertEquals("comment", shadowOf(page).getResultIntent().getStringExtra("whatToDoAfterLogin"));

		// The page's result is recorded only on its shadow, so the test hands it to the account
		// tab itself to drive the tab's result handling.
		shadowOf(acc).receiveResult(loginPage, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		assertEquals("登陆成功，请继续之前的操作", toast());
		assertEquals(View.GONE, shown(acc, R.id.accountLoginBtn));
		assertEquals(View.VISIBLE, shown(acc, R.id.MainAccountActivityLogoutButton));
		assertEquals(View.VISIBLE, shown(acc, R.id.accountLoggedHead));
		// and stays logged in across a restart
		app.onCreate();
		assertEquals(u.id, app.getUserID());
	}

	@Test public void gatedRowsAskToLogInFirstButNoticesOpen() {
		MainAccountActivity acc = accountTab(startApp());
		acc.findViewById(R.id.accountBtnMsg).performClick();
		Intent loginPage = opened(PageWebViewActivity.class);
		// A gated row opens the login page with this title instead of its own screen.
		assertEquals("您需要先登陆", loginPage.getStringExtra("title"));
		assertNull(opened(PageMessageBoxActivity.class));
		// The notice row is not gated, so it opens its screen while logged out.
		assertNotNull(open(acc.findViewById(R.id.accountBtnNotice), PageNoticeActivity.class));
	}

	@Test public void loggedInTabShowsFollowCountsAndAccountType() {
		Model.User me = signIn(server.addUser("肉友乙"));
		// An account type of 1 together with an end time should give the business label with that
		// expiry in brackets.
		me.accountType = 1;
		me.bizEndTime = "2030-01-01";
		server.follow(server.addUser("粉丝一"), me);
		server.follow(server.addUser("粉丝二"), me);
		server.follow(me, server.user(21));
		MainAccountActivity acc = accountTab(startApp());
		waitFor(() -> text(acc, R.id.myFanCount).equals("2"));
		assertEquals("2", text(acc.findViewById(R.id.accountBtnHisFan), R.id.myFanCount));
		assertEquals("1", text(acc.findViewById(R.id.accountBtnHeFan), R.id.iFanCount));
		assertEquals("商家（2030-01-01过期）", text(acc.findViewById(R.id.accountBtnAccountType), R.id.accountBtnAccountTypeText));
	}

	/** The rows whose screens no other test opens from here (messages, comments, notices, nearby, liked posts and plants, settings: their own tests). */
	@Test public void myPageFollowingFansAndWebRowsOpenTheirScreens() {
		Model.User me = signIn(server.addUser("肉友乙"));
		MainAccountActivity acc = accountTab(startApp());
		acc.findViewById(R.id.accountGoToMyPage).performClick();
		assertOpens(opened(PageUserHomeActivity.class), PageUserHomeActivity.class, "userID", me.id);
		acc.findViewById(R.id.accountBtnHeFan).performClick();
		assertOpens(opened(PageUserHeFanListActivity.class), PageUserHeFanListActivity.class, "thatUserId", me.id);
		acc.findViewById(R.id.accountBtnHisFan).performClick();
		assertOpens(opened(PageUserFansListActivity.class), PageUserFansListActivity.class, "thatUserId", me.id);
		String web = app.getString(R.string.api_app_web_url);
		// Each row gives a button id, the path that is added to the web base URL, and the title
		// the web page must open with.
		Object[][] pages = { { R.id.accountBtnAccountType, "view_my_account_info", "账户资料" },
				{ R.id.accountBtnMyCard, "view_my_card", "我的卡券" }, { R.id.accountBtnMyAd, "view_my_ad", "广告推广" } };
		for (Object[] page : pages) {
			acc.findViewById((Integer) page[0]).performClick();
			assertOpens(opened(PageWebViewActivity.class), PageWebViewActivity.class, "url", web + page[1], "title", page[2]);
		}
	}

	@Test public void unreadCountsShowAsBadges() {
		Model.User me = signIn(server.addUser("肉友乙"));
		Model.User other = server.addUser("肉友丙");
		server.addMessage(other, me, "你好");
		server.addMessage(other, me, "在吗");
		server.addComment(other, server.addPost(me, 1, "我的石莲", "开花了"), "真好看");
		MainActivity main = startApp();
		MainAccountActivity acc = accountTab(main);
		View msgBadge = acc.findViewById(R.id.accountBtnMsg).findViewById(R.id.badge_number);
		waitFor(() -> msgBadge.getVisibility() == View.VISIBLE);
		// The two messages from the other user show as 2 on the message row, and the one comment
		// on my post as 1 on the comment row. The fan row has no unread count, so its badge stays
		// hidden.
		assertEquals("2", text(acc.findViewById(R.id.accountBtnMsg), R.id.badge_number));
		assertEquals("1", text(acc.findViewById(R.id.accountBtnCmt), R.id.badge_number));
		assertEquals(View.GONE, acc.findViewById(R.id.accountBtnHisFan).findViewById(R.id.badge_number).getVisibility());
		// the comment also made a notice: 2 + 1 + 1 on the tab
		View tabBadge = main.findViewById(R.id.main_tab_user_page_badge_account);
		waitFor(() -> tabBadge.getVisibility() == View.VISIBLE && text(main, R.id.main_tab_user_page_badge_account).equals("4"));
		assertEquals("4", text(main, R.id.main_tab_user_page_badge_account));
	}

	@Test public void logoutShowsTheLoggedOutPage() {
		signIn(server.addUser("肉友乙"));
		MainAccountActivity acc = accountTab(startApp());
		acc.findViewById(R.id.MainAccountActivityLogoutButton).performClick();
		assertFalse(app.userIsLogin());
		assertEquals(View.VISIBLE, shown(acc, R.id.accountLoginBtn));
		assertEquals(View.GONE, shown(acc, R.id.accountLoggedHead));
	}

	/** Logged out, the tab's account-badge thread stops while another tab is shown and starts again when the tab is back. */
	@Test public void loggedOutTabStopsItsBadgeThreadWhileAnotherTabIsShown() throws Exception {
		MainActivity main = startApp();
		MainAccountActivity acc = accountTab(main);
		// The badge thread is a private field, so it is read through reflection.
		Field f = MainAccountActivity.class.getDeclaredField("updateAccountRun");
		f.setAccessible(true);
		MainAccountActivity.updateBadgeAccountThread running = (MainAccountActivity.updateBadgeAccountThread) f.get(acc);
		// Switching to the more tab must stop the thread that was running.
		tab(main, R.id.radio_button_main_tab_more);
		assertFalse(running.isLive);
		// Coming back must give the same activity instance. The field is read again because the
		// live thread may be a new object.
		assertSame(acc, accountTab(main));
		assertTrue(((MainAccountActivity.updateBadgeAccountThread) f.get(acc)).isLive);
	}

	@Test public void backKeyAsksAndExitsTheApp() {
		MainActivity main = startApp();
		MainAccountActivity acc = accountTab(main);
		// The back key shows a confirmation dialog instead of finishing straight away, and only
		// the positive button finishes the main activity.
		acc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(main.isFinishing());
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test public void socialLoginCallbackLogsInAndReopensTheAccountTab() {
		ShareSDK.setLocalUser("qq-7", "肉友丙", null);
		MainAccountActivity acc = accountTab(startApp());
		((CheckBox) acc.findViewById(R.id.loginBlockSyncMyActionToSocialCheckBox)).setChecked(true);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("todo", "userLogin");
		map.put("loginType", QZone.NAME);
		View button = new View(acc);
		button.setOnClickListener(new MyOnClickListener(map, app, acc));
		button.performClick();
		waitFor(() -> app.userIsLogin());
		Model.User u = server.userByUid("qq-7");
		assertEquals(u.id, app.getUserID());
		assertEquals(QZone.ID, app.getUserSocialType());
		assertTrue(u.hasToken("social"));
		assertEquals(1, app.getUserAutoSyncToSocial());
		Intent restart = opened(MainActivity.class);
		// After login, MainActivity is opened again with tabID set to the account tab, so the user
		// lands back on this tab.
		assertEquals(R.id.radio_button_main_tab_account, restart.getIntExtra("tabID", 0));
	}
}
