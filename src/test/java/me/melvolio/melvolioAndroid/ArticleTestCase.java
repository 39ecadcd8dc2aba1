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
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import me.melvolio.melvolioAndroid.module.ArticleDetailActivityListAdapter;

import melvolio.backend.Model;

import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Helpers for the article, forum-row and web-cell jobs: log in, open articles, find rows, pull, read web views. */
@Config(shadows = { ArticleTestCase.PostingWebView.class, ArticleTestCase.KeepResponder.class })
public abstract class ArticleTestCase extends AppTestCase {

	/** Robolectric's WebView keeps loadUrl only; this also keeps what postUrl was handed. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		public String postedUrl, postedData;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			postedUrl = url;
			postedData = new String(postData, StandardCharsets.UTF_8);
		}
	}

	/**
	 * android-async-http 1.4.4 hands each answer to the main looper through a handler holding the app's
	 * response handler only weakly: a garbage collection before the looper runs drops the answer. Here it
	 * is held strongly, so answers are not lost on a busy machine.
	 */
	@Implements(className = "com.loopj.android.http.AsyncHttpResponseHandler$ResponderHandler", isInAndroidSdk = false)
	public static class KeepResponder {
		@RealObject private Object real;
		private AsyncHttpResponseHandler responder;

		@Implementation
		protected void __constructor__(AsyncHttpResponseHandler responder) throws ClassNotFoundException {
			this.responder = responder;
			Shadow.invokeConstructor(Class.forName("com.loopj.android.http.AsyncHttpResponseHandler$ResponderHandler"), real,
					ClassParameter.from(AsyncHttpResponseHandler.class, responder));
		}
	}

	public static PostingWebView web(WebView view) {
		return (PostingWebView) Shadow.extract(view);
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
