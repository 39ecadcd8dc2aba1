package me.melvolio.melvolioAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

import java.util.function.Predicate;

import me.melvolio.melvolioAndroid.module.ArticleDetailActivityListAdapter;
import me.melvolio.melvolioAndroid.shadows.PostingWebView;

import melvolio.backend.Model;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Helpers for the article, forum-row and web-cell jobs: log in, open articles, find rows, pull, read web views. */
public abstract class ArticleTestCase extends AppTestCase {

	public static PostingWebView web(WebView view) {
		return Shadow.extract(view);
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Checks a started screen and its extras (key, value, key, value, ...). */
	public static Intent assertOpens(Intent intent, Class<?> cls, Object... extras) {
		assertNotNull("nothing started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		for (int i = 0; i < extras.length; i += 2) {
			assertEquals((String) extras[i], extras[i + 1], intent.getExtras().get((String) extras[i]));
		}
		return intent;
	}

	/** Makes the app's user this backend user, as a finished login leaves it. */
	protected Model.User as(Model.User u) {
		app.setUserID(u.id);
		app.setUserUID(u.uid);
		app.saveUserSettingToPhone();
		return u;
	}

	/** Opens an article as the app does (MyApp.goToArticlePage) and waits for its rows. */
	protected PageArticleDetailActivity open(int articleId) {
		app.goToArticlePage(articleId, 0);
		PageArticleDetailActivity a = follow(assertOpens(nextStarted(), PageArticleDetailActivity.class, "articleID", articleId));
		// the first request of a run may take long on a busy machine
		for (int i = 0; i < 3 && grid(a).getAdapter() == null && !a.isFinishing(); i++) {
			waitFor(() -> grid(a).getAdapter() != null || a.isFinishing());
		}
		return a;
	}

	public static AdapterView<?> grid(Activity a) {
		return (AdapterView<?>) ((PullToRefreshAdapterViewBase<?>) a.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
	}

	/** The first row item of the screen's list (article or forum rows) matching the test. */
	@SuppressWarnings("unchecked")
	public static <T> T item(Activity a, Predicate<T> test) {
		Adapter adapter = grid(a).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (test.test((T) adapter.getItem(i))) return (T) adapter.getItem(i);
		}
		return null;
	}

	public static ArticleDetailActivityListAdapter.ListItem art(Activity a, Predicate<ArticleDetailActivityListAdapter.ListItem> test) {
		return item(a, test);
	}

	public static ArticleDetailActivityListAdapter.ListItem item(Activity a, String type) {
		return art(a, i -> i.type.equals(type));
	}

	/** The view the list shows for a row (as it draws it when the row scrolls into sight). */
	public static View row(Activity a, Object item) {
		assertNotNull("no such row", item);
		AdapterView<?> grid = grid(a);
		Adapter adapter = grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == item) return adapter.getView(i, null, grid);
		}
		throw new AssertionError("no such row");
	}

	public static View row(Activity a, String type) {
		return row(a, item(a, type));
	}

	/** Scrolls a pull-to-refresh list to its end and pulls it up with the finger, as far as it takes to load more. */
	public static void pullUp(Activity a) {
		View pull = a.findViewById(R.id.pull_refresh_grid);
		grid(a).setSelection(grid(a).getAdapter().getCount() - 1);
		settle();
		float x = pull.getWidth() / 2f, y = pull.getHeight() - 10;
		long t = SystemClock.uptimeMillis();
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 40; i++) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 15, 0));
		}
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y - 600, 0));
	}

	/** The login page a gate started for a result. */
	public static IntentForResult gate(Activity from) {
		IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertNotNull("login page started", started);
		assertOpens(started.intent, PageWebViewActivity.class, "url", "http://127.0.0.1:8765/web/login");
		return started;
	}

	/** Logs in on the login page a gate started (social sign-in as uid), and hands its result back. */
	protected Model.User loginThrough(Activity from, String uid, String nickname) {
		IntentForResult started = gate(from);
		ShareSDK.setLocalUser(uid, nickname, null);
		PageWebViewActivity web = start(PageWebViewActivity.class, started.intent);
		web.jsCall("{\"task\":\"loginAction\",\"type\":\"Weibo\",\"toDoAfterLogin\":\"\",\"ifSync\":\"no\"}");
		waitFor(web::isFinishing);
		shadowOf(from).receiveResult(started.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
		return server.userByUid(uid);
	}

	/** The next started screen of this class, skipping others (such as the opening ad). */
	public static Intent opened(Class<?> cls) {
		for (Intent i; (i = nextStarted()) != null;) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
		}
		return null;
	}
}
