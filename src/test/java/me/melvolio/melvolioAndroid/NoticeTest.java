/*
 * Covers the notice list opened from the account tab. Each notice type opens its own target: a
 * follow opens the user, a web notice the page, and an article notice the post, while a system
 * notice opens nothing. The tests also check paging by pulling up and the empty and
 * unreachable-server states.
 */
package me.melvolio.melvolioAndroid;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import melvolio.backend.Model;

import org.junit.Test;

public class NoticeTest extends AppTestCase {

	private PageNoticeActivity openNotices() {
		return fromAccountTab(R.id.accountBtnNotice, PageNoticeActivity.class);
	}

	@Test public void noticesShowAndOpenTheirTarget() {
		Model.User me = signIn(server.addUser("肉友甲"));
		Model.User b = server.addUser("肉友乙");
		server.notify(me.id, "系统维护通知", "system", "");
		// An article notice carries the post id 2 as its target; the web notice carries a URL.
		server.notify(me.id, "肉友乙 评论了你的帖子《石莲》", "article", 2);
		server.notify(me.id, "新活动[花]", "web", "http://127.0.0.1:8765/site/event");
		server.follow(b, me);
		PageNoticeActivity notices = openNotices();
		// The follow adds a fourth notice, which is newest and so sits at row 0.
		waitFor(() -> count(notices) == 4);
		assertEquals("肉友乙 关注了你", text(row(notices, 0), R.id.text));
		// The bracketed tag in the web notice's text is shown as an emoji.
		assertEquals("新活动🌸", text(row(notices, 1), R.id.text));
		assertEquals(View.VISIBLE, row(notices, 0).findViewById(R.id.newFlag).getVisibility());
		// Opening the list marks every notice read on the server, though the rows still show the
		// new flag.
		assertEquals(0, server.unreadNotices(me));

		row(notices, 0).performClick();
		assertEquals(b.id, opened(PageUserHomeActivity.class).getIntExtra("userID", 0));
		row(notices, 1).performClick();
		assertOpens(opened(PageWebViewActivity.class), PageWebViewActivity.class, "url", "http://127.0.0.1:8765/site/event", "title", "");
		row(notices, 2).performClick();
		assertEquals(2, opened(PageArticleDetailActivity.class).getIntExtra("articleID", 0));
		// A system notice has no target, so its arrow is hidden and tapping it starts nothing.
		assertEquals(View.INVISIBLE, row(notices, 3).findViewById(R.id.arrow).getVisibility());
		row(notices, 3).performClick();
		assertNull(nextStarted());

		notices.findViewById(R.id.btnBack).performClick();
		assertTrue(notices.isFinishing());
	}

	@Test public void pullingUpLoadsOlderNotices() {
		Model.User me = signIn(server.addUser("肉友甲"));
		// Of the 25 notices, the first page shows 20, newest first; pulling up loads the older
		// five, so the first notice ends last.
		for (int i = 1; i <= 25; i++) server.notify(me.id, "通知" + i, "system", "");
		PageNoticeActivity notices = openNotices();
		waitFor(() -> count(notices) == 20);
		pull(notices, false);
		waitFor(() -> count(notices) == 25);
		assertEquals("通知1", text(row(notices, 24), R.id.text));
	}

	@Test public void noNoticesAndAnUnreachableServerAreShown() {
		signIn(server.addUser("肉友甲"));
		PageNoticeActivity notices = openNotices();
		waitFor(() -> empty(notices).equals("还没有通知"));
		assertEquals("还没有通知", empty(notices));

		// With the server down, a freshly started notice screen shows the error toast. The server
		// is then started again on the same port.
		server.stop();
		follow(new Intent(app, PageNoticeActivity.class));
		waitFor(() -> "出错了，请稍后重试".equals(toast()));
		assertEquals("出错了，请稍后重试", toast());
		server = melvolio.backend.BackendServer.start(8765);
	}
}
