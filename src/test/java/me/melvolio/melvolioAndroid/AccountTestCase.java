package me.melvolio.melvolioAndroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.time.Duration;

import melvolio.backend.Model;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** Helpers for the account and social screens (login state, pulls, results, started screens). */
public abstract class AccountTestCase extends AppTestCase {

	/** No opening ad: it would be started at any moment after startApp(). */
	@Before public void noOpeningAd() {
		server.openAd = null;
	}

	/** Makes the app signed in as a backend user without the login page. */
	protected Model.User as(Model.User u) {
		app.setUserID(u.id);
		app.setUserUID(u.uid);
		app.setUserName(u.nickname);
		app.saveUserSettingToPhone();
		return u;
	}

	/** The next started screen of this class, skipping others (such as the opening ad). */
	public static Intent opened(Class<?> cls) {
		for (Intent i; (i = nextStarted()) != null;) {
			if (i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		return null;
	}

	/** Clicks a view and starts the screen it opens. */
	public static <T extends Activity> T open(View button, Class<T> cls) {
		button.performClick();
		return follow(opened(cls));
	}

	/** Logs in on a login page a gate opened (as AppTestCase.login does), and hands its result back. */
	protected void loginFrom(Activity caller, Intent loginPage, String uid, String nickname) {
		ShareSDK.setLocalUser(uid, nickname, null);
		final PageWebViewActivity web = follow(loginPage);
		web.jsCall("{\"task\":\"loginAction\",\"type\":\"Weibo\",\"toDoAfterLogin\":\"\",\"ifSync\":\"no\"}");
		waitFor(() -> web.isFinishing());
		shadowOf(caller).receiveResult(loginPage, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
	}

	/** Writes a text in the compose page an intent names and sends it; returns the page once it has gone back. */
	public static PageAddSomething send(Intent compose, String text) {
		// the compose page asks for a new layout on every layout pass: frames only as the clock moves
		ShadowChoreographer.setPaused(true);
		ActivityController<PageAddSomething> c = Robolectric.buildActivity(PageAddSomething.class, compose).setup();
		((EditText) c.get().findViewById(R.id.editTextContent)).setText(text);
		c.get().findViewById(R.id.page_title_right_send_btn).performClick();
		for (int i = 0; i < 300 && !c.get().isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		c.pause().stop().destroy();
		ShadowChoreographer.setPaused(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the frames held back meanwhile
		settle();
		return c.get();
	}

	/** Drags a finger on a pull-to-refresh list, scrolling it to its end, until it refreshes: down pulls from the start, up from the end. */
	public static void pull(Activity a, boolean down) {
		PullToRefreshBase<?> v = (PullToRefreshBase<?>) a.findViewById(R.id.pull_refresh_grid);
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f, step = down ? 40 : -40;
		waitFor(() -> !v.isRefreshing());
		for (int n = 0; n < 20; n++) {
			long t = SystemClock.uptimeMillis();
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			for (int i = 1; i <= 12; i++) {
				v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
			}
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + 12 * step, 0));
			if (v.isRefreshing()) return;
			settle();
		}
	}

	public static GridView grid(Activity a) {
		return ((PullToRefreshGridView) a.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
	}

	/** The text a screen's list shows while it is empty. */
	public static String empty(Activity a) {
		return ((TextView) grid(a).getEmptyView()).getText().toString();
	}

	/** The row view at a position of a screen's list, as the adapter builds it. */
	public static View row(Activity a, int position) {
		GridView g = grid(a);
		return g.getAdapter().getView(position, null, g);
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
