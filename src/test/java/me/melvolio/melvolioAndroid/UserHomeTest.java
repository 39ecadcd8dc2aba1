/*
 * Checks the user home page, the fans list and the following list against the local backend: what
 * they show, where their taps lead, paging by pulling up, and their error and empty states. Each
 * test first seeds users, follows and posts on the server, then opens a page and waits for a row
 * count, because the pages load asynchronously. Some tests remove, restore or stop server data
 * partway through to reach a failure. The one that stops the server starts a new one on port 8765
 * before it ends, so the tests after it still have a backend.
 */
package me.melvolio.melvolioAndroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import melvolio.backend.BackendServer;
import melvolio.backend.Model;

import org.junit.Test;

/** User home, fans and following lists. */
public class UserHomeTest extends AppTestCase {

	/**
	 * Opens the page through app.goToUser, so it starts from the intent the app itself builds, and
	 * returns the activity started from that intent.
	 */
	private PageUserHomeActivity home(Model.User u) {
		app.goToUser(u.id);
		return follow(opened(PageUserHomeActivity.class));
	}

	@Test public void homeShowsTheUserHisPostsAndAnAdAndOpensThem() {
		signIn(server.addUser("肉友甲"));
		Model.User b = server.addUser("肉友乙");
		b.desc = "爱养石莲";
		server.follow(server.addUser("粉丝一"), b);
		server.follow(server.addUser("粉丝二"), b);
		server.follow(b, server.user(21));
		Model.Post first = server.addPost(b, 101, "我的石莲", "开花了");
		server.addPost(b, 101, "我的小店", "").clickToGo = "http://127.0.0.1:8765/site/shop";
		PageUserHomeActivity home = home(b);
		// Four rows: the header, the ad, and b's two posts with the newest first, so the shop post
		// is row 2 and "我的石莲" is row 3.
		waitFor(() -> count(home) == 4);
		View header = row(home, 0);
		assertEquals("肉友乙", text(header, R.id.userHomrPageNameTextView));
		// b follows one user (user 21), so accountInfoHeFanCount shows 1; two fans were added, so
		// accountInfoHisFanCount shows 2.
		assertEquals("1", text(header, R.id.accountInfoHeFanCount));
		assertEquals("2", text(header, R.id.accountInfoHisFanCount));
		assertEquals("爱养石莲", text(header, R.id.userInfoDescTextView));
		assertEquals("多肉专用配土，买二送一", text(row(home, 1), R.id.adText));
		assertTrue(text(row(home, 3), R.id.artilceListTextView).endsWith("我的石莲"));

		// A post with clickToGo set opens a web page for that URL, titled with the post title, and
		// not the article page.
		grid(home).performItemClick(row(home, 2), 2, 2);
		assertOpens(opened(PageWebViewActivity.class), PageWebViewActivity.class, "url", "http://127.0.0.1:8765/site/shop", "title", "我的小店");
		grid(home).performItemClick(row(home, 3), 3, 3);
		assertEquals(first.id, opened(PageArticleDetailActivity.class).getIntExtra("articleID", 0));
		header.findViewById(R.id.btnIFan).performClick();
		assertEquals(b.id, opened(PageUserHeFanListActivity.class).getIntExtra("thatUserId", 0));
		header.findViewById(R.id.btnMyFan).performClick();
		assertEquals(b.id, opened(PageUserFansListActivity.class).getIntExtra("thatUserId", 0));

		home.findViewById(R.id.btnBack).performClick();
		assertTrue(home.isFinishing());
	}

	@Test public void pullingUpLoadsHisOlderPostsAndTheMenuSwitchesThePullMode() {
		Model.User b = server.addUser("肉友乙");
		for (int i = 1; i <= 25; i++) server.addPost(b, 101, "帖子" + i, "内容");
		PageUserHomeActivity home = home(b);
		// 25 posts: the first page shows 20 of them plus the header and the ad, which makes 22;
		// pulling up adds the last 5 for 27 rows, and the oldest post, "帖子1", ends up last.
		waitFor(() -> count(home) == 22);
		pull(home, false);
		waitFor(() -> count(home) == 27);
		assertTrue(text(row(home, 26), R.id.artilceListTextView).endsWith("帖子1"));

		PullToRefreshGridView list = (PullToRefreshGridView) home.findViewById(R.id.pull_refresh_grid);
		// MENU_SET_MODE toggles the grid between BOTH and PULL_FROM_START, so two clicks return it
		// to where it started.
		shadowOf(home).clickMenuItem(PageUserHomeActivity.MENU_SET_MODE);
		assertEquals(Mode.BOTH, list.getMode());
		shadowOf(home).clickMenuItem(PageUserHomeActivity.MENU_SET_MODE);
		assertEquals(Mode.PULL_FROM_START, list.getMode());
	}

	/** His account and first posts fail to load (he is gone a moment): the page says so, and a pull then shows his posts. */
	@Test public void aFailedLoadSaysSoAndAPullStillShowsHisPosts() {
		Model.User b = server.addUser("肉友乙");
		server.addPost(b, 101, "我的石莲", "开花了");
		// Removing b from users makes his account fail to load, while his post stays on the server
		// for the pull to find.
		server.users.remove(b.id);
		PageUserHomeActivity home = home(b);
		waitFor(() -> "出错了，请重试".equals(toast()));
		assertEquals("出错了，请重试", toast());
		server.users.put(b.id, b);
		pull(home, false);
		// After the pull only the post row is expected, so the header that failed to load is not
		// rebuilt by the pull.
		waitFor(() -> count(home) == 1);
		assertTrue(text(row(home, 0), R.id.artilceListTextView).endsWith("我的石莲"));
	}

	@Test public void messageAndFollowButtonsAskToLogInThenWork() {
		Model.User b = server.addUser("肉友乙");
		PageUserHomeActivity home = home(b);
		// A user with no posts still has two rows: the header and the ad.
		waitFor(() -> count(home) == 2);
		row(home, 0).findViewById(R.id.buttonSendMsg).performClick();
		assertEquals("登陆就可以发私信了", opened(PageWebViewActivity.class).getStringExtra("title"));
		row(home, 0).findViewById(R.id.buttonFanHim).performClick();
		Intent loginPage = opened(PageWebViewActivity.class);
		assertEquals("登陆就可以关注了", loginPage.getStringExtra("title"));
		// The login comes from this home page, so the same page's buttons then act for the new
		// user without reopening it.
		Model.User me = loginFrom(home, loginPage, "weibo-1", "肉友甲");
		server.follow(b, me);
		PageUserHomeActivity mine = home(me);
		waitFor(() -> count(mine) > 0);
		// On one's own home both buttons are INVISIBLE rather than GONE, so they still take up
		// their space in the header.
		assertEquals(View.INVISIBLE, row(mine, 0).findViewById(R.id.buttonSendMsg).getVisibility());
		assertEquals(View.INVISIBLE, row(mine, 0).findViewById(R.id.buttonFanHim).getVisibility());

		View header = row(home, 0);
		header.findViewById(R.id.buttonSendMsg).performClick();
		Intent talk = opened(PageMessageDetailActivity.class);
		// This page takes thatUserId as a String extra, while the list pages take it as an int,
		// hence b.id + "".
		assertEquals(b.id + "", talk.getStringExtra("thatUserId"));
		assertEquals("肉友乙", talk.getStringExtra("thatUserName"));
		Button fan = (Button) header.findViewById(R.id.buttonFanHim);
		fan.performClick();
		// b already follows me, so following back shows the mutual label; the next click unfollows
		// and leaves only the one-way label.
		waitFor(() -> fan.getText().toString().equals("互相关注中"));
		assertTrue(server.follows(me.id, b.id));
		fan.performClick();
		waitFor(() -> fan.getText().toString().equals("ta已关注我"));
		assertFalse(server.follows(me.id, b.id));

		// With the server stopped, the follow click fails and shows a toast; the server field is
		// then replaced by a new one on the same port for later tests.
		server.stop();
		fan.performClick();
		waitFor(() -> "出错了，请稍后重试".equals(toast()));
		assertEquals("出错了，请稍后重试", toast());
		server = BackendServer.start(8765);
	}

	@Test public void fansListShowsFansWithTheirRelationAndOpensThem() {
		Model.User me = signIn(server.addUser("肉友甲"));
		Model.User b = server.addUser("肉友乙"), c = server.addUser("肉友丙"), d = server.addUser("肉友丁"), e = server.addUser("肉友戊"),
				f = server.addUser("肉友己");
		server.follow(e, b);
		server.follow(f, b);
		server.follow(c, b);
		server.follow(d, b);
		server.follow(me, d);
		server.follow(e, me);
		server.follow(me, f);
		server.follow(f, me);
		PageUserHomeActivity home = home(b);
		waitFor(() -> count(home) == 2);
		PageUserFansListActivity fans = open(row(home, 0).findViewById(R.id.btnMyFan), PageUserFansListActivity.class);
		waitFor(() -> count(fans) == 4);
		assertEquals("肉友丁", text(row(fans, 0), R.id.authorTextView));
		assertEquals("已关注ta", text(row(fans, 0), R.id.btnRelation));
		assertEquals("关注ta", text(row(fans, 1), R.id.btnRelation));
		assertEquals("互相关注中", text(row(fans, 2), R.id.btnRelation));
		assertEquals("ta已关注我", text(row(fans, 3), R.id.btnRelation));
		row(fans, 1).performClick();
		assertEquals(c.id, opened(PageUserHomeActivity.class).getIntExtra("userID", 0));

		fans.findViewById(R.id.btnBack).performClick();
		assertTrue(fans.isFinishing());
	}

	@Test public void followingListAndItsEmptyAndRefusedStates() {
		Model.User b = server.addUser("肉友乙"), c = server.addUser("肉友丙");
		server.follow(b, c);
		// The list pages can also be started directly with an int thatUserId extra, without going
		// through a home page.
		PageUserHeFanListActivity following = follow(new Intent(app, PageUserHeFanListActivity.class).putExtra("thatUserId", b.id));
		waitFor(() -> count(following) == 1);
		assertEquals("肉友丙", text(row(following, 0), R.id.authorTextView));

		PageUserHeFanListActivity none = follow(new Intent(app, PageUserHeFanListActivity.class).putExtra("thatUserId", c.id));
		waitFor(() -> empty(none).equals("还没有关注"));
		assertEquals("还没有关注", empty(none));
		PageUserFansListActivity noFans = follow(new Intent(app, PageUserFansListActivity.class).putExtra("thatUserId", b.id));
		waitFor(() -> empty(noFans).equals("还没有粉丝"));
		assertEquals("还没有粉丝", empty(noFans));

		// 999 is not a user on the server, so the load is refused and a toast is expected.
		follow(new Intent(app, PageUserFansListActivity.class).putExtra("thatUserId", 999));
		waitFor(() -> "用户不存在".equals(toast()));
		assertEquals("用户不存在", toast());
	}

	@Test public void pullingUpLoadsMoreFans() {
		Model.User b = server.addUser("肉友乙");
		for (int i = 1; i <= 25; i++) server.follow(server.addUser("粉丝" + i), b);
		PageUserFansListActivity fans = follow(new Intent(app, PageUserFansListActivity.class).putExtra("thatUserId", b.id));
		// Fans come 20 to a page, newest first, so after the pull the 25th row is "粉丝1", the first
		// fan added.
		waitFor(() -> count(fans) == 20);
		pull(fans, false);
		waitFor(() -> count(fans) == 25);
		assertEquals("粉丝1", text(row(fans, 24), R.id.authorTextView));
	}

	@Test public void relationButtonAsksToLogInThenFollows() {
		Model.User b = server.addUser("肉友乙"), c = server.addUser("肉友丙");
		server.follow(c, b);
		PageUserFansListActivity fans = follow(new Intent(app, PageUserFansListActivity.class).putExtra("thatUserId", b.id));
		waitFor(() -> count(fans) == 1);
		row(fans, 0).findViewById(R.id.btnRelation).performClick();
		Intent loginPage = opened(PageWebViewActivity.class);
		assertEquals("登陆就可以关注了", loginPage.getStringExtra("title"));
		Model.User me = loginFrom(fans, loginPage, "weibo-1", "肉友甲");
		// After login the toast asks the user to repeat the action, so the relation button has to
		// be clicked a second time to follow.
		assertEquals("登陆成功，请继续之前的操作", toast());

		Button relation = (Button) row(fans, 0).findViewById(R.id.btnRelation);
		relation.performClick();
		waitFor(() -> relation.getText().toString().equals("已关注ta"));
		assertTrue(server.follows(me.id, c.id));
	}
}
