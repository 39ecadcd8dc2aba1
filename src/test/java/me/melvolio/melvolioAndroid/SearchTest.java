/*
 * Tests the search page, opened from the wiki tab's search button or built directly with a
 * searchKey extra. A keyword is typed into the focused field and the page's search button clicked,
 * and the page fills its plant, user and article sections from the backend. The search field holds
 * the current page after either way of opening it. The tests check the results, blank and empty
 * searches, the error toast when the server is down, and where each result opens.
 */
package me.melvolio.melvolioAndroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import melvolio.backend.BackendServer;
import melvolio.backend.Model;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The search page, opened from the wiki tab's search button. */
public class SearchTest extends AppTestCase {

	private PageSearchActivity search;

	private PageSearchActivity openFromWikiTab() {
		MainWikiActivity wiki = (MainWikiActivity) startApp().getLocalActivityManager().getCurrentActivity();
		wiki.findViewById(R.id.btn_search).performClick();
		// Stores the opened page in search as well as returning it, since the helpers below read
		// the field.
		return search = follow(assertOpens(nextStarted(wiki), PageSearchActivity.class));
	}

	/**
	 * The field takes the focus (as when the user taps it). Robolectric's activity shadow answers
	 * getCurrentFocus() with null unless told, so it is told.
	 */
	private EditText focusField() {
		EditText field = (EditText) search.findViewById(R.id.searchEditText);
		field.requestFocus();
		shadowOf(search).setCurrentFocus(field);
		return field;
	}

	private void searchFor(String word) {
		// The field is focused before typing, and the click uses the search page's own btn_search,
		// found in the search page rather than the wiki tab.
		focusField().setText(word);
		search.findViewById(R.id.btn_search).performClick();
	}

	private ViewGroup block(int id) {
		return (ViewGroup) search.findViewById(id);
	}

	/** Searches "静夜" and waits for the three sections. */
	private void searchWithResults() {
		// A user whose name contains the keyword gives the user section a hit.
		server.addUser("静夜爱好者");
		openFromWikiTab();
		searchFor("静夜");
		// Waits on the article section becoming visible before the tests read all three blocks.
		waitFor(() -> search.findViewById(R.id.article).getVisibility() == View.VISIBLE);
	}

	@Test public void openedWithAKeywordItSearchesAtOnce() {
		// The activity is built by hand so that search can be taken right after create, before the
		// rest of the lifecycle runs.
		ActivityController<PageSearchActivity> page = Robolectric.buildActivity(PageSearchActivity.class,
				new Intent().putExtra("searchKey", "吉娃娃")).create();
		search = page.get(); // the search at once clears the field's focus: no view has it when the results come
		// Runs the remaining lifecycle steps that start would otherwise run in one call.
		page.start().postCreate(null).resume().visible();
		assertEquals("吉娃娃", ((EditText) search.findViewById(R.id.searchEditText)).getText().toString());
		// The plant section becoming visible shows that the results for the extra's keyword
		// arrived without a button click.
		waitFor(() -> search.findViewById(R.id.plant).getVisibility() == View.VISIBLE);
		assertEquals("吉娃娃", text(block(R.id.plantBlock).getChildAt(0), R.id.wikiName));
	}

	@Test public void aSearchShowsThePlantUserAndArticleSections() {
		searchWithResults();
		assertEquals(1, block(R.id.plantBlock).getChildCount());
		assertEquals("静夜", text(block(R.id.plantBlock).getChildAt(0), R.id.wikiName));
		assertEquals("静夜爱好者", text(block(R.id.userBlock).getChildAt(0), R.id.accountTextView));
		assertEquals("每日一图：静夜", text(block(R.id.articleBlock).getChildAt(0), R.id.articleTextView));
		assertEquals("出售：静夜、吉娃娃小苗", text(block(R.id.articleBlock).getChildAt(1), R.id.articleTextView));
	}

	@Test public void aBlankKeywordIsNotSearched() {
		openFromWikiTab();
		searchFor("   ");
		settle();
		assertEquals("请输入关键字", toast());
		// A blank keyword leaves the plant section GONE, so no results were drawn.
		assertEquals(View.GONE, search.findViewById(R.id.plant).getVisibility());
	}

	@Test public void nothingFoundOrNoAnswerIsToldInAToast() {
		openFromWikiTab();
		searchFor("仙人掌");
		waitFor(() -> toast() != null);
		assertEquals("没有搜索到任何资料，请换一个关键词试试", toast());
		// With the server stopped the next search gets no answer and shows the retry toast; the
		// server is then started again on 8765.
		server.stop();
		searchFor("静夜");
		waitFor(() -> "出错了，请重试".equals(toast()));
		assertEquals("出错了，请重试", toast());
		server = BackendServer.start(8765);
	}

	@Test public void aPlantResultOpensThePlantPage() {
		searchWithResults();
		block(R.id.plantBlock).getChildAt(0).performClick();
		assertOpens(nextStarted(search), PagePlantDetailActivity.class, "plantId", 1);
	}

	@Test public void aUserResultOpensTheUserHome() {
		searchWithResults();
		Model.User u = server.user("静夜爱好者");
		// The click target inside a user row is its articleContentAccountClick view, not the row
		// itself.
		block(R.id.userBlock).getChildAt(0).findViewById(R.id.articleContentAccountClick).performClick();
		assertOpens(nextStarted(search), PageUserHomeActivity.class, "userID", u.id);
	}

	@Test public void anArticleResultOpensTheArticle() {
		searchWithResults();
		block(R.id.articleBlock).getChildAt(0).findViewById(R.id.articleContentArticleClick).performClick();
		assertOpens(nextStarted(search), PageArticleDetailActivity.class, "articleID", server.post("每日一图：静夜").id);
	}

	@Test public void backClosesTheSearch() {
		openFromWikiTab();
		search.findViewById(R.id.btnBack).performClick();
		assertTrue(search.isFinishing());
	}
}
