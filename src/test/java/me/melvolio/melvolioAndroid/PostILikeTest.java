/*
 * Covers the page that lists the posts the signed-in user liked. Posts are added on the server by
 * user 21 in section 101 and liked through like, then the page is opened from the account tab and
 * its rows are read. The tests cover newest-first order, an error answer, paging with a pull-up
 * and where a tapped row leads. row, grid, count, pull and text come from the base case.
 */
package me.melvolio.melvolioAndroid;

import static org.junit.Assert.*;

import android.app.Activity;

import melvolio.backend.BackendServer;
import melvolio.backend.Model;

import org.junit.Test;

/** Posts I like (帖子收藏), opened from the account tab. */
public class PostILikeTest extends AppTestCase {

	/**
	 * Returns the post so a test can use its id or set clickToGo on it before the page is opened.
	 */
	private Model.Post liked(Model.User me, String title) {
		Model.Post p = server.addPost(server.user(21), 101, title, "……");
		like(me, BackendServer.ARTICLE, p.id);
		return p;
	}

	private PagePostILikeActivity openFromAccountTab() {
		return fromAccountTab(R.id.accountBtnPostILike, PagePostILikeActivity.class);
	}

	/**
	 * The row text carries a prefix before the post title, as the assertions below show.
	 */
	private static String title(Activity a, int position) {
		return text(row(a, position), R.id.artilceListTextView);
	}

	@Test public void showsThePostsILikeNewestFirst() {
		Model.User me = signIn(server.addUser("肉友乙"));
		liked(me, "静夜怎么养");
		// A post that was not liked must not appear in the list.
		server.addPost(server.user(21), 101, "不收藏的帖子", "……");
		liked(me, "吉娃娃出状态");
		PagePostILikeActivity a = openFromAccountTab();
		waitFor(() -> count(a) == 2);
		assertEquals(2, count(a));
		// The post liked last comes first.
		assertEquals("未读 新手提问 吉娃娃出状态", title(a, 0));
		assertEquals("未读 新手提问 静夜怎么养", title(a, 1));
	}

	@Test public void aRefusedListSaysSomethingWentWrong() {
		signIn(server.addUser("肉友乙"));
		// Replacing the stored uid with one the server does not know makes the list request fail,
		// so the page shows the error toast and no rows.
		app.setUserUID("an-old-session");
		PagePostILikeActivity a = openFromAccountTab();
		waitFor(() -> "出错了，请稍后重试".equals(toast()));
		assertEquals("出错了，请稍后重试", toast());
		assertEquals(0, count(a));
	}

	@Test public void pullingUpLoadsOlderLikedPosts() {
		Model.User me = signIn(server.addUser("肉友乙"));
		// 22 liked posts with 20 on the first page: row 19 is 收藏3, counting down from 收藏22.
		for (int i = 1; i <= 22; i++) liked(me, "收藏" + i);
		PagePostILikeActivity a = openFromAccountTab();
		waitFor(() -> count(a) == 20);
		assertEquals("未读 新手提问 收藏3", title(a, 19));
		// A pull with false loads the older page, adding the last two posts so row 21 is 收藏1.
		pull(a, false);
		waitFor(() -> count(a) == 22);
		assertEquals("未读 新手提问 收藏1", title(a, 21));
	}

	@Test public void tappingAPostOpensItOrItsPage() {
		Model.User me = signIn(server.addUser("肉友乙"));
		Model.Post article = liked(me, "静夜怎么养");
		Model.Post page = liked(me, "多肉配土指南");
		// A post with clickToGo opens that URL in the web view page instead of the article page.
		page.clickToGo = "http://127.0.0.1:8765/site/soil";
		PagePostILikeActivity a = openFromAccountTab();
		waitFor(() -> count(a) == 2);
		// Row 1 is the post liked first, so it is the article; row 0 is the one with a clickToGo
		// URL.
		grid(a).performItemClick(row(a, 1), 1, 1);
		assertOpens(nextStarted(), PageArticleDetailActivity.class, "articleID", article.id);
		grid(a).performItemClick(row(a, 0), 0, 0);
		assertOpens(nextStarted(), PageWebViewActivity.class, "url", "http://127.0.0.1:8765/site/soil", "title", "多肉配土指南");
	}

	@Test public void backClosesThePage() {
		signIn(server.addUser("肉友乙"));
		PagePostILikeActivity a = openFromAccountTab();
		a.findViewById(R.id.btnBack).performClick();
		assertTrue(a.isFinishing());
	}
}
