/*
 * Drives the forum tab's home list and checks three kinds of rows it builds: the pinned block, the
 * ad block and one row per group. Every test reaches the tab through forum(). That helper starts
 * the app, switches to the forum tab and returns only once a "leyuanListItem" row exists, so find,
 * rowOf and group look up items in a loaded list. Items are picked by their listType and, for
 * groups, by leyuanListItemId, then turned into views with row, so assertions read child views by
 * resource id rather than by list position.
 */
package me.melvolio.melvolioAndroid;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.function.Predicate;

import me.melvolio.melvolioAndroid.module.ForumArticleListAdapter.ListItem;

import melvolio.backend.Model;

import org.junit.Test;

/** The forum home's pinned, ad and group rows (from forum_main), as the forum tab shows them. */
public class ForumHomeRowsTest extends ArticleTestCase {

	/**
	 * The wait is for a group row, and later lookups in each test assume the home list is filled
	 * once this returns.
	 */
	private static MainForumActivity forum() {
		MainForumActivity f = (MainForumActivity) tab(startApp(), R.id.radio_button_main_tab_forum);
		waitFor(() -> find(f, i -> i.listType.equals("leyuanListItem")) != null);
		return f;
	}

	private static ListItem find(MainForumActivity f, Predicate<ListItem> test) {
		return item(f, test);
	}

	/**
	 * Used only for listTypes the home list holds once, plusInfo and adInfo, so the single
	 * matching item's row is returned.
	 */
	private static View rowOf(MainForumActivity f, String listType) {
		return row(f, find(f, i -> i.listType.equals(listType)));
	}

	private static View group(MainForumActivity f, int id) {
		return row(f, find(f, i -> i.listType.equals("leyuanListItem") && i.leyuanListItemId == id));
	}

	/**
	 * Returns the visibility constant of a child view, so callers can tell GONE apart from
	 * INVISIBLE; the id must exist in the row's layout or findViewById yields null and this
	 * throws.
	 */
	private static int shown(View v, int id) {
		return v.findViewById(id).getVisibility();
	}

	@Test public void pinnedRowsOpenTheirPostsAndTheRanking() {
		ViewGroup pinned = (ViewGroup) rowOf(forum(), "plusInfo").findViewById(R.id.articleListPlusBlockContent);
		// Two pinned children: the first opens article 1 and the second opens the ranking page
		// instead of an article.
		assertEquals(2, pinned.getChildCount());
		assertEquals("置顶 欢迎来到多肉论坛（新手必读）", text(pinned.getChildAt(0), R.id.artilceListTextView));
		assertEquals("置顶 肉友排行榜", text(pinned.getChildAt(1), R.id.artilceListTextView));
		pinned.getChildAt(0).performClick();
		assertOpens(opened(PageArticleDetailActivity.class), PageArticleDetailActivity.class, "articleID", 1);
		pinned.getChildAt(1).performClick();
		assertNotNull(opened(PageForumRankingActivity.class));
	}

	@Test public void adRowsOpenTheMapAnArticleOrAPageAndAreCounted() {
		Model.Ad web = new Model.Ad();
		web.id = 5;
		web.type = "web";
		web.url = "http://127.0.0.1:8765/site/sale";
		// The web ad is added on the server before forum() starts the app, so the ad block loads
		// three children: two from the server's preset ads and this one as the third.
		server.homeAds.add(web);
		ViewGroup ads = (ViewGroup) rowOf(forum(), "adInfo").findViewById(R.id.articleListAdBlockContent);
		assertEquals(3, ads.getChildCount());
		assertEquals("看看附近的多肉店铺和大棚", text(ads.getChildAt(0), R.id.adText));
		// Only the web ad's child hides its adText, and the check expects GONE, not INVISIBLE.
		assertEquals(View.GONE, shown(ads.getChildAt(2), R.id.adText));
		ads.getChildAt(0).performClick();
		assertNotNull(opened(PageShopMapActivity.class));
		ads.getChildAt(1).performClick();
		assertOpens(opened(PageArticleDetailActivity.class), PageArticleDetailActivity.class, "articleID", 2);
		ads.getChildAt(2).performClick();
		assertOpens(opened(PageWebViewActivity.class), PageWebViewActivity.class, "url", "http://127.0.0.1:8765/site/sale", "title", "");
		// The test waits for all three click records, then sorts the item ids (1, 2, 5) so the
		// comparison does not depend on the order the records arrive.
		waitFor(() -> server.adClicks.size() == 3);
		assertEquals(List.of(1, 2, 5), server.adClicks.stream().map(c -> c.itemId).sorted().toList());
	}

	@Test public void groupRowsOpenTheGroupOrItsPageAndCountNewPostsSinceLastVisit() {
		Model.User me = signIn(server.addUser("肉友乙"));
		// Giving group 126 a function makes its row open a web page titled 集市 instead of the group
		// screen, as the click further down checks.
		server.group(126).function = "market";
		MainForumActivity f = forum();
		assertNotNull(find(f, i -> "交易区".equals(i.leyuanListCategoryName)));
		View newbies = group(f, 101);
		assertEquals("新手提问", text(newbies, R.id.leyuanListName));
		assertEquals("未浏览", text(newbies, R.id.group_visit_sign_no));
		assertEquals(View.GONE, shown(newbies, R.id.group_visit_sign_count));
		// Each visit must be recorded in me.groupSeen before the next click and before new posts
		// are added, or the counts below would have no last visit to compare against.
		for (int id : new int[] { 101, 102 }) {
			group(f, id).performClick();
			follow(assertOpens(opened(MainForumActivity.class), MainForumActivity.class, "groupId", id));
			waitFor(() -> me.groupSeen.containsKey(id));
		}
		group(f, 126).performClick();
		assertOpens(opened(PageWebViewActivity.class), PageWebViewActivity.class, "url", "http://127.0.0.1:8765/web/market", "title", "集市");

		// Two posts added to 101 after its visit make its count read "2". Group 102 was visited
		// with nothing new since, so it shows neither the count nor the 未浏览 sign.
		server.addPost(server.user(21), 101, "新问题一", "……");
		server.addPost(server.user(21), 101, "新问题二", "……");
		f = forum();
		newbies = group(f, 101);
		assertEquals("2", text(newbies, R.id.group_visit_sign_count));
		assertEquals(View.GONE, shown(newbies, R.id.group_visit_sign_no));
		View photos = group(f, 102);
		assertEquals(View.GONE, shown(photos, R.id.group_visit_sign_no));
		assertEquals(View.GONE, shown(photos, R.id.group_visit_sign_count));
	}
}
