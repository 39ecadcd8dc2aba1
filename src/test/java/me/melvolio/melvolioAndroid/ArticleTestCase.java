/*
 * Test helpers for screens built on a list adapter, such as an article's rows or forum rows.
 * open() goes through the app's own navigation, checks the intent it starts, follows it and waits
 * for the list, and the lookup helpers then read rows from that list's adapter. row() builds the
 * view the adapter would draw for one item, so authorMenu() can click a button inside the author
 * row.
 */
package me.melvolio.melvolioAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import me.melvolio.melvolioAndroid.module.ArticleDetailActivityListAdapter.ListItem;

import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Helpers for the article and forum-row screens: open articles, find their rows, their menus and what they start. */
public abstract class ArticleTestCase extends AppTestCase {

	/** Opens an article as the app does (MyApp.goToArticlePage) and waits for its rows. */
	protected PageArticleDetailActivity open(int articleId) {
		app.goToArticlePage(articleId, 0);
		PageArticleDetailActivity a = follow(assertOpens(nextStarted(), PageArticleDetailActivity.class, "articleID", articleId));
		// Also stops waiting when the screen finishes, so an article that closes itself returns
		// instead of waiting on an adapter it never gets.
		waitFor(() -> grid(a).getAdapter() != null || a.isFinishing());
		return a;
	}

	/** The first row item of the screen's list (article or forum rows) matching the test. */
	@SuppressWarnings("unchecked")
	public static <T> T item(Activity a, Predicate<T> test) {
		Adapter adapter = grid(a).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The cast is unchecked, so a predicate written for another row type fails with
			// ClassCastException when it is applied.
			if (test.test((T) adapter.getItem(i))) return (T) adapter.getItem(i);
		}
		return null;
	}

	public static ListItem art(Activity a, Predicate<ListItem> test) {
		return item(a, test);
	}

	public static ListItem item(Activity a, String type) {
		return art(a, i -> i.type.equals(type));
	}

	/** The article's rows of one type, in order. */
	public static List<ListItem> rowsOf(Activity a, String type) {
		List<ListItem> out = new ArrayList<>();
		Adapter adapter = grid(a).getAdapter();
		// A list with no adapter yet gives an empty list here, not an error.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (type.equals(((ListItem) adapter.getItem(i)).type)) out.add((ListItem) adapter.getItem(i));
		}
		return out;
	}

	/** The view the list shows for a row (as it draws it when the row scrolls into sight). */
	public static View row(Activity a, Object item) {
		assertNotNull("no such row", item);
		AdapterView<?> grid = grid(a);
		Adapter adapter = grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Matches by identity, so the item must be an object taken from this same adapter;
			// passing null as the recycled view makes the adapter inflate a fresh one.
			if (adapter.getItem(i) == item) return adapter.getView(i, null, grid);
		}
		throw new AssertionError("no such row");
	}

	public static View row(Activity a, String type) {
		return row(a, item(a, type));
	}

	/** The post menu (管理) the author row's edit button opens. */
	public static AlertDialog authorMenu(Activity a) {
		row(a, "authorFunction").findViewById(R.id.articleAuthorEdit).performClick();
		return dialog();
	}

	/** Checks the screen the article started for a result, its request code and extras (key, value, ...). */
	public static IntentForResult startedForResult(Activity a, Class<?> cls, int requestCode, Object... extras) {
		// getNext consumes the queued start, so a second call only sees a later one.
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertNotNull("nothing started", r);
		assertOpens(r.intent, cls, extras);
		assertEquals(requestCode, r.requestCode);
		return r;
	}
}
