package me.melvolio.melvolioAndroid;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import melvolio.backend.Model;

import org.junit.Test;

/** Posts I like (帖子收藏), opened from the account tab. */
public class PostILikeTest extends ArticleTestCase {

	private Model.Post liked(Model.User me, String title) {
		Model.Post p = server.addPost(server.user(21), 101, title, "……");
		Model.Like l = new Model.Like();
		l.userId = me.id;
		l.category = 14;
		l.itemId = p.id;
		server.likes.add(l);
		return p;
	}

	private PagePostILikeActivity openFromAccountTab() {
		Activity account = tab(startApp(), R.id.radio_button_main_tab_account);
		account.findViewById(R.id.accountBtnPostILike).performClick();
		PagePostILikeActivity a = follow(opened(PagePostILikeActivity.class));
		settle();
		return a;
	}

	private static int count(Activity a) {
		return grid(a).getAdapter().getCount();
	}

	private static String title(Activity a, int position) {
		return text(row(a, grid(a).getAdapter().getItem(position)), R.id.artilceListTextView);
	}

	// PP1

	@Test public void showsThePostsILikeNewestFirst() {
		Model.User me = as(server.addUser("肉友乙"));
		liked(me, "静夜怎么养");
		server.addPost(server.user(21), 101, "不收藏的帖子", "……");
		liked(me, "吉娃娃出状态");
		PagePostILikeActivity a = openFromAccountTab();
		waitFor(() -> count(a) == 2);
		assertEquals(2, count(a));
		assertEquals("未读 新手提问 吉娃娃出状态", title(a, 0));
		assertEquals("未读 新手提问 静夜怎么养", title(a, 1));
	}

	@Test public void aRefusedListSaysSomethingWentWrong() {
		as(server.addUser("肉友乙"));
		app.setUserUID("an-old-session");
		PagePostILikeActivity a = openFromAccountTab();
		waitFor(() -> "出错了，请稍后重试".equals(toast()));
		assertEquals("出错了，请稍后重试", toast());
		assertEquals(0, count(a));
	}

	// PP2

	@Test public void pullingUpLoadsOlderLikedPosts() {
		Model.User me = as(server.addUser("肉友乙"));
		for (int i = 1; i <= 22; i++) liked(me, "收藏" + i);
		PagePostILikeActivity a = openFromAccountTab();
		waitFor(() -> count(a) == 20);
		assertEquals("未读 新手提问 收藏3", title(a, 19));
		pullUp(a);
		waitFor(() -> count(a) == 22);
		assertEquals("未读 新手提问 收藏1", title(a, 21));
	}

	// PP3

	@Test public void tappingAPostOpensItOrItsPage() {
		Model.User me = as(server.addUser("肉友乙"));
		Model.Post article = liked(me, "静夜怎么养");
		Model.Post page = liked(me, "多肉配土指南");
		page.clickToGo = "http://127.0.0.1:8765/site/soil";
		PagePostILikeActivity a = openFromAccountTab();
		waitFor(() -> count(a) == 2);
		AdapterView<?> grid = grid(a);
		View row = row(a, grid.getAdapter().getItem(1));
		grid.performItemClick(row, 1, 1);
		assertOpens(nextStarted(), PageArticleDetailActivity.class, "articleID", article.id);
		grid.performItemClick(row(a, grid.getAdapter().getItem(0)), 0, 0);
		assertOpens(nextStarted(), PageWebViewActivity.class, "url", "http://127.0.0.1:8765/site/soil", "title", "多肉配土指南");
	}

	// PP4

	@Test public void backClosesThePage() {
		as(server.addUser("肉友乙"));
		PagePostILikeActivity a = openFromAccountTab();
		a.findViewById(R.id.btnBack).performClick();
		assertTrue(a.isFinishing());
	}
}
