/*
 * Gives each app test a fresh backend on port 8765 and helpers that drive the app the way a user
 * would. startBackend also sends Robolectric's paused AsyncTasks to the real thread pool and
 * counts them in tasksRunning. idle, waitFor and settle wait for that count to fall before running
 * the main looper, so replies fetched by tasks reach the screens. The start, tab, follow and open
 * helpers start activities through Robolectric, while nextStarted, opened and assertOpens read
 * which activity the app asked to start. stopBackend frees the port and clears the identity, phone
 * and position state the helpers set.
 */
package me.melvolio.melvolioAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.smssdk.gui.RegisterPage;
import com.baidu.location.LocationClient;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import me.melvolio.melvolioAndroid.shadows.PostingWebView;
import melvolio.backend.BackendServer;
import melvolio.backend.Model;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Starts the backend replacement on the port api_url names, and drives the app as a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * The backend for the current test. A new one is started before every test, and stopBackend
	 * stops it unless answerAll has already done so.
	 */
	protected BackendServer server;
	/**
	 * The Robolectric application cast to MyApp. It holds the signed-in user and supplies the
	 * app's string resources.
	 */
	protected MyApp app;

	/**
	 * The app's AsyncTasks that are running. The list pages tell their list of a load's rows only when
	 * the task ends (up to half a second later), so the main looper, whose frames lay
	 * the list out, waits for them, as a page is only read once its load has ended.
	 */
	private static final AtomicInteger tasksRunning = new AtomicInteger();

	/** The backend, with no opening ad: one would be started at any moment after startApp() (MainTabsTest sets one). */
	@Before public void startBackend() {
		server = BackendServer.start(8765);
		server.openAd = null;
		app = (MyApp) RuntimeEnvironment.getApplication();
		// The counter goes up before the task is queued, so idle can never read zero between
		// submission and start. The finally lowers it even when the task throws.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			tasksRunning.incrementAndGet();
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
				try {
					task.run();
				} finally {
					tasksRunning.decrementAndGet();
				}
			});
		});
	}

	@After public void stopBackend() {
		// Only one server holds the port at a time. After answerAll the backend is already
		// stopped, so only the canned server is stopped here.
		if (canned != null) canned.stop(0); else server.stop();
		// Resets the identity, phone number and position that login helpers and tests set, so the
		// next test starts with none of them.
		ShareSDK.setLocalUser(null, null, null);
		RegisterPage.setLocalPhone(null);
		LocationClient.clearLocalPosition();
	}

	/** A server in the backend's place (till the test ends) that gives every request this reply. */
	private HttpServer canned;

	protected void answerAll(String reply) throws IOException {
		// The port must be freed before the new server binds the same address. A second call
		// replaces the earlier canned server rather than the backend.
		if (canned == null) server.stop(); else canned.stop(0);
		canned = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		// Every path and method gets status 200, with the reply as a UTF-8 body of known length.
		canned.createContext("/", ex -> {
			byte[] b = reply.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		canned.start();
	}

	/** Runs the main looper until the condition holds (HTTP answers arrive there), at most ~20 s (a cold start on a busy machine is slow). */
	public static void waitFor(BooleanSupplier condition) {
		// The condition is checked before each pass, so a condition that already holds costs only
		// the final idle. On timeout the loop simply ends, and the caller's own assertion reports
		// the failure.
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end;) {
			idle();
			sleep(20);
		}
		// One more pass after the condition holds lets work queued by the event that made it true
		// run as well.
		idle();
	}

	/** Lets pending work settle when there is nothing specific to wait for. */
	public static void settle() {
		// Twenty-five passes of at least 20 ms each give at least half a second of looper runs.
		for (int i = 0; i < 25; i++) {
			idle();
			sleep(20);
		}
	}

	/** Runs the main looper once the app's running AsyncTasks have ended (at most 5 s). */
	private static void idle() {
		// Polls every 20 ms, at most 250 times (about 5 s). If tasks are still running after that,
		// the looper runs anyway.
		for (int i = 0; i < 250 && tasksRunning.get() > 0; i++) {
			sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void sleep(long millis) {
		// An interruption is rethrown unchecked, so the test fails instead of going on after a
		// shortened wait.
		try { Thread.sleep(millis); } catch (InterruptedException e) { throw new RuntimeException(e); }
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start, postCreate, resume and visible, so its
		// views are laid out when it is returned. A null intent becomes an empty one.
		return Robolectric.buildActivity(cls, intent == null ? new Intent() : intent).setup().get();
	}

	/** Starts the app as the host does: the launcher activity with its four tabs. */
	public static MainActivity startApp() {
		return start(MainActivity.class, null);
	}

	/** Switches the tab host to a tab by its radio button and returns that tab's activity. */
	public static Activity tab(MainActivity main, int radioButtonId) {
		((RadioButton) main.findViewById(radioButtonId)).performClick();
		// Reads the host's current activity straight after the click, with no looper run in
		// between.
		return main.getLocalActivityManager().getCurrentActivity();
	}

	/** The next activity started from the app (activity or application context), or null. */
	public static Intent nextStarted() {
		// Each call removes the intent it returns from the recorded queue, so repeated calls walk
		// through the starts in order.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	public static Intent nextStarted(Activity from) {
		// Starts recorded on the activity are taken first. Only when it has none does this fall
		// back to the application's queue.
		Intent intent = shadowOf(from).getNextStartedActivity();
		return intent != null ? intent : nextStarted();
	}

	/** The next started screen of this class, skipping others started before it (such as a login page), or null. */
	public static Intent opened(Class<?> cls) {
		// Intents are consumed up to and including the match, so skipped ones are gone for later
		// calls. The result is null once the queue runs dry.
		for (Intent i; (i = nextStarted()) != null;) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
		}
		return null;
	}

	/** Checks a started screen and its extras (key, value, key, value, ...). */
	public static Intent assertOpens(Intent intent, Class<?> cls, Object... extras) {
		assertNotNull("nothing started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// Extras are read in pairs, so an odd count fails with an index error on the last key.
		// Each key also serves as the assertion message.
		for (int i = 0; i < extras.length; i += 2) {
			// Values are compared with equals, so the type must match. For example, "userID", 21
			// passes only if the extra was put as an int, not as the string "21".
			assertEquals((String) extras[i], extras[i + 1], intent.getExtras().get((String) extras[i]));
		}
		return intent;
	}

	/** Starts the activity an intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Intent intent) {
		try {
			// The class name comes from the intent's component, so an intent without one fails
			// here with a NullPointerException.
			return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Taps a view and starts the screen of this class it opens. */
	public static <T extends Activity> T open(View button, Class<T> cls) {
		button.performClick();
		// If no screen of this class was started, opened returns null and follow fails on it.
		return follow(opened(cls));
	}

	/** Starts the app and taps a row of its account tab; returns the screen of this class it opens. */
	public static <T extends Activity> T fromAccountTab(int rowId, Class<T> cls) {
		return open(tab(startApp(), R.id.radio_button_main_tab_account).findViewById(rowId), cls);
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The text a text view shows. */
	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	public static AlertDialog dialog() {
		// Unlike alert(), this neither checks that the dialog is still showing nor leaves out
		// progress dialogs.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** The alert dialog on screen now (not a progress dialog), or null. */
	public static AlertDialog alert() {
		Dialog d = ShadowDialog.getLatestDialog();
		// ProgressDialog is itself an AlertDialog, so it has to be excluded explicitly. A
		// dismissed dialog also gives null.
		return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
	}

	/** Waits for an alert dialog other than the given one. */
	public static AlertDialog nextAlert(AlertDialog previous) {
		// The comparison is by identity, so a test can wait for a new alert even when its text
		// matches the previous one. Passing null waits for any alert.
		waitFor(() -> alert() != null && alert() != previous);
		// If the wait timed out, this assertion is what reports it.
		assertNotNull("no dialog", alert());
		return alert();
	}

	/** An alert's title and its text (the message, or the text view set as its content): "title: text", or the text alone. */
	public static String alertText(AlertDialog d) {
		ShadowAlertDialog s = shadowOf(d);
		// A content view wins over the message only when it is a TextView. For example, title
		// "Error" with message "x" gives "Error: x", and an empty title gives just "x".
		CharSequence text = s.getView() instanceof TextView ? ((TextView) s.getView()).getText() : s.getMessage();
		return (s.getTitle() == null || s.getTitle().length() == 0 ? "" : s.getTitle() + ": ") + text;
	}

	/** Taps the entry showing this text in the list of the latest alert (a menu). */
	public static void chooseItem(String entry) {
		// Acts on the latest alert even if it has been dismissed. Entries must match the given
		// text exactly.
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		for (int i = 0; i < menu.getItems().length; i++) {
			if (menu.getItems()[i].toString().equals(entry)) {
				menu.clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no menu entry " + entry);
	}

	/** Presses one of an alert's buttons (its click arrives through the main looper). */
	public static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		settle();
	}

	/** Makes a backend user the app's signed-in user without the login page, as a finished login leaves it. */
	protected Model.User signIn(Model.User u) {
		// Sets the id, uid and nickname on the app and saves them, as a finished login would.
		// Nothing is sent to the backend.
		app.setUserID(u.id);
		app.setUserUID(u.uid);
		app.setUserName(u.nickname);
		app.saveUserSettingToPhone();
		return u;
	}

	/**
	 * Logs in as a user would: the social sign-in stand-in hands out this identity, and the web login
	 * page's loginAction task logs in at the backend. Returns the backend's user.
	 */
	protected Model.User login(String uid, String nickname) {
		// The login page URL is built from the two resource strings, and the page is given an
		// empty title.
		loginOn(new Intent().putExtra("url", app.getString(R.string.api_app_web_url) + app.getString(R.string.api_web_function_login)).putExtra("title", ""), uid, nickname);
		// The user is read back from the backend after the login, so the caller gets its record
		// with the id the backend assigned.
		return server.userByUid(uid);
	}

	/** Logs in (as login does) on the login page a gate opened, and hands its result back to the screen that opened it. */
	protected Model.User loginFrom(Activity caller, Intent loginPage, String uid, String nickname) {
		PageWebViewActivity web = loginOn(loginPage, uid, nickname);
		// Hands the login page's result code and data to the caller's result handling, as the
		// system does when a started-for-result page finishes.
		shadowOf(caller).receiveResult(loginPage, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
		return server.userByUid(uid);
	}

	private static PageWebViewActivity loginOn(Intent loginPage, String uid, String nickname) {
		// The local user must be set before the page starts, because the loginAction it runs takes
		// up this identity.
		ShareSDK.setLocalUser(uid, nickname, null);
		PageWebViewActivity web = start(PageWebViewActivity.class, loginPage);
		// Calls the page's JavaScript entry directly with the loginAction message, as the web page
		// would. The page finishes when login completes, and the wait below depends on that.
		web.jsCall("{\"task\":\"loginAction\",\"type\":\"Weibo\",\"toDoAfterLogin\":\"\",\"ifSync\":\"no\"}");
		waitFor(web::isFinishing);
		return web;
	}

	/** The login page a gate started for a result. */
	public static IntentForResult gate(Activity from) {
		// Reads the starts-for-result queue of the from activity, so callers also get the request
		// code.
		IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertNotNull("login page started", started);
		// The login page is expected at this fixed URL on the test port.
		assertOpens(started.intent, PageWebViewActivity.class, "url", "http://127.0.0.1:8765/web/login");
		return started;
	}

	/** A user likes an item at the backend (category: BackendServer.PLANT or ARTICLE). */
	protected void like(Model.User u, int category, int itemId) {
		// The like is added straight to the backend's list, so the app sees it only on its next
		// load.
		Model.Like l = new Model.Like();
		l.userId = u.id;
		l.category = category;
		l.itemId = itemId;
		server.likes.add(l);
	}

	/** Writes a text in the compose page an intent names, sends it and hands its result back to the screen that opened it. */
	public static PageAddSomething send(Activity from, Intent compose, String text) {
		PageAddSomething page = follow(compose);
		((EditText) page.findViewById(R.id.editTextContent)).setText(text);
		page.findViewById(R.id.page_title_right_send_btn).performClick();
		// Results exist only once the page finishes, so the wait must come before handing them
		// back.
		waitFor(page::isFinishing);
		shadowOf(from).receiveResult(compose, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		return page;
	}

	/** What a web view was posted (PostingWebView). */
	public static PostingWebView web(View webView) {
		return Shadow.extract(webView);
	}

	/** The grid of a screen's pull-to-refresh list. */
	public static GridView grid(Activity a) {
		return ((PullToRefreshGridView) a.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
	}

	/** How many rows a screen's list holds. */
	public static int count(Activity a) {
		Adapter adapter = grid(a).getAdapter();
		// A list with no adapter yet counts as zero rows, so count can be polled before the first
		// load.
		return adapter == null ? 0 : adapter.getCount();
	}

	/** The row view at a position of a screen's list, as the adapter builds it. */
	public static View row(Activity a, int position) {
		GridView g = grid(a);
		// Builds a new row view without a recycled one. The caller gets a view of the row's
		// current data, not the view on screen, but clicks on it still run the adapter's
		// listeners.
		return g.getAdapter().getView(position, null, g);
	}

	/** The text a screen's list shows while it is empty. */
	public static String empty(Activity a) {
		return ((TextView) grid(a).getEmptyView()).getText().toString();
	}

	/** A finger drags a screen's pull-to-refresh list, scrolled to its start (down) or end (up), until it refreshes. */
	public static void pull(Activity a, boolean down) {
		PullToRefreshGridView v = (PullToRefreshGridView) a.findViewById(R.id.pull_refresh_grid);
		// A refresh already running would make isRefreshing true at once, so the drag waits for it
		// to end first.
		waitFor(() -> !v.isRefreshing());
		// Scrolling to the first or last row makes the drag count as a pull from that end.
		v.getRefreshableView().setSelection(down ? 0 : v.getRefreshableView().getCount() - 1);
		settle();
		// Each drag starts at the centre and moves 40 px per step, down for a pull-down and up for
		// a pull-up, so twelve moves cover 480 px.
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f, step = down ? 40 : -40;
		// Makes up to 20 drags and stops as soon as a refresh starts. If none starts, the loop
		// just ends without failing.
		for (int n = 0; n < 20 && !v.isRefreshing(); n++) {
			long t = SystemClock.uptimeMillis();
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			for (int i = 1; i <= 12; i++) {
				// Moves are 10 ms apart. For example, when pulling down, the sixth move is at t+60
				// and y+240.
				v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
			}
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + 12 * step, 0));
			// Lets the list come to rest between tries, so the next drag starts from a still list.
			if (!v.isRefreshing()) settle();
		}
	}

	/** Writes a real JPEG of the given size. */
	public static File jpeg(File file, int width, int height) throws IOException {
		// A solid green ARGB bitmap, compressed at quality 90.
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.GREEN);
		// Creates any missing parent folders, so the file must have a parent path.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}
}
