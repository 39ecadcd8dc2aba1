/*
 * Tests the wiki tab of the main screen: its menu, the plant grid each menu choice fills, the like
 * ranking from the backend, the login gate on liked plants, and the add button. openWiki starts
 * the app, takes the local activity manager's current activity as the wiki tab and waits until the
 * grid has an adapter. The wiki field holds that activity for grid, menuButton and the menu
 * helpers. chooseMenu only taps a row; choose also waits until the menu button shows the choice
 * and the menu has closed.
 */
package me.melvolio.melvolioAndroid;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import melvolio.backend.BackendServer;
import melvolio.backend.Model;

import org.junit.Test;

/** The wiki tab: its menu, the categories, the ranking, my liked plants, and what its buttons open. */
public class WikiTabTest extends AppTestCase {

	/**
	 * Set by openWiki, which each test calls before any other helper.
	 */
	private MainWikiActivity wiki;

	private MainWikiActivity openWiki() {
		wiki = (MainWikiActivity) startApp().getLocalActivityManager().getCurrentActivity();
		waitFor(() -> grid().getAdapter() != null);
		return wiki;
	}

	private GridView grid() {
		return (GridView) wiki.findViewById(R.id.wikiShowGridView);
	}

	private String menuButton() {
		return text(wiki, R.id.btn_show_wiki_menu);
	}

	/** Opens the menu and taps the row showing this text. */
	private void chooseMenu(String showName) {
		wiki.findViewById(R.id.btn_show_wiki_menu).performClick();
		ListView menu = (ListView) wiki.findViewById(R.id.wikiMenulistView);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			// Rows are built through the adapter with getView, so a row can be found and clicked
			// even when the list has not laid it out.
			View row = menu.getAdapter().getView(i, null, menu);
			if (text(row, R.id.menu_name).equals(showName)) {
				row.performClick();
				return;
			}
		}
		// No row shows that text, so the test fails rather than carrying on with the wrong
		// category.
		fail("no menu row " + showName);
	}

	private void choose(String showName) {
		chooseMenu(showName);
		// Loading is asynchronous, so the wait needs both the new label and the closed menu before
		// the grid is read.
		waitFor(() -> menuButton().equals(showName) && wiki.findViewById(R.id.mainWikiShowMenuView).getVisibility() == View.GONE);
	}

	/** The texts of one view id in every grid cell. */
	static List<String> cells(GridView grid, int textId) {
		Adapter a = grid.getAdapter();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) {
			// Each cell is built through the adapter, so the list covers every item, not only the
			// cells on screen.
			texts.add(((TextView) a.getView(i, null, grid).findViewById(textId)).getText().toString());
		}
		return texts;
	}

	@Test public void theMenuOpensWithItsRowsAndClosesOnItsBackground() {
		openWiki();
		View menuView = wiki.findViewById(R.id.mainWikiShowMenuView);
		wiki.findViewById(R.id.btn_show_wiki_menu).performClick();
		assertEquals(View.VISIBLE, menuView.getVisibility());
		ListView menu = (ListView) wiki.findViewById(R.id.wikiMenulistView);
		assertEquals(app.wikiListItem.size(), menu.getAdapter().getCount());
		assertEquals("人气排行榜", text(menu.getAdapter().getView(1, null, menu), R.id.menu_name));
		menuView.performClick();
		assertEquals(View.GONE, menuView.getVisibility());
	}

	@Test public void aCategoryShowsItsPlantsFromTheLocalDatabase() {
		openWiki();
		// Category labels carry their plant count in parentheses; "冬型种 (4)" must show exactly four
		// plants, in this order.
		choose("冬型种 (4)");
		assertEquals(List.of("静夜", "吉娃娃", "日轮玉", "少将"), cells(grid(), R.id.wikiName));
		choose("20元以下 (3)");
		assertEquals(List.of("虹之玉", "黄丽", "静夜"), cells(grid(), R.id.wikiName));
		choose("难养 (2)");
		assertEquals(List.of("日轮玉", "少将"), cells(grid(), R.id.wikiName));
		choose("景天科");
		assertEquals(4, grid().getAdapter().getCount());
		choose("生石花属");
		assertEquals(List.of("日轮玉"), cells(grid(), R.id.wikiName));
		// a section title does nothing; the category shown only closes the menu
		chooseMenu("按价格");
		assertEquals(View.VISIBLE, wiki.findViewById(R.id.mainWikiShowMenuView).getVisibility());
		chooseMenu("生石花属");
		assertEquals(View.GONE, wiki.findViewById(R.id.mainWikiShowMenuView).getVisibility());
	}

	@Test public void theRankingShowsPlantsByTheirLikesFromTheBackend() {
		Model.User a = server.addUser("甲"), b = server.addUser("乙");
		like(a, BackendServer.PLANT, 3);
		like(b, BackendServer.PLANT, 3);
		like(a, BackendServer.PLANT, 5);
		openWiki();
		choose("人气排行榜");
		assertEquals("虹之玉", cells(grid(), R.id.wikiName).get(0));
		// Plant 3 has two likes and plant 5 one, so they rank "第1名 2票" and "第2名 1票".
		assertEquals(List.of("第1名 2票", "第2名 1票"), cells(grid(), R.id.wikiRank).subList(0, 2));
	}

	@Test public void myLikedPlantsGoThroughTheLoginGateThenShowTheLocalOnes() {
		openWiki();
		chooseMenu("我的收藏");
		// Nobody is signed in, so choosing liked plants opens the login web page instead of the
		// list.
		assertOpens(nextStarted(), PageWebViewActivity.class, "title", "登陆就可以查看你的收藏了");
		Model.User u = login("weibo-7", "收藏者");
		like(u, BackendServer.PLANT, 2);
		like(u, BackendServer.PLANT, 7); // on the backend only: no local icon, so not shown
		choose("我的收藏");
		assertEquals(List.of("吉娃娃"), cells(grid(), R.id.wikiName));
	}

	@Test public void theAddButtonOpensTheAddWikiWebPage() {
		openWiki();
		wiki.findViewById(R.id.btn_addwiki).performClick();
		// The add button opens the add_wiki page under the web base URL with its own title.
		assertOpens(nextStarted(wiki), PageWebViewActivity.class, "url", "http://127.0.0.1:8765/web/add_wiki", "title", "添加新资料");
	}
}
